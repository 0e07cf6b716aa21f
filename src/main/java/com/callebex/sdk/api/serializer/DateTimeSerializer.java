/*
 * Converts Joda DateTime values to and from JSON strings for Gson. serialize writes the value's
 * ISO 8601 toString text as a JSON primitive, and deserialize parses that text back.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * DateTime serializer compatible with Rest API.
 *
 */
public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Text that the DateTime constructor cannot parse as ISO 8601 makes it throw
        // IllegalArgumentException, not JsonParseException.
        return new DateTime(json.getAsString());
    }
}
