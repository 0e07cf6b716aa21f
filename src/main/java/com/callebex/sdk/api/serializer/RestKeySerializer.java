/*
 * Lets Gson read a List<RestKey> whether the Rest API sends an array of key objects or one bare
 * object. Each object is read through the context as a RestKey, and the results are collected into
 * a new list in array order.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.callebex.sdk.api.dto.rest.RestKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Key serializer compatible with Rest API.
 *
 */
public class RestKeySerializer implements JsonDeserializer<List<RestKey>> {
    @Override
    public List<RestKey> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        List<RestKey> res = new ArrayList<>();

        if (json.isJsonArray()) {
            JsonArray keyObjArray = json.getAsJsonArray();
            for (JsonElement keyObj : keyObjArray) {
                res.add(context.deserialize(keyObj, RestKey.class));
            }
        } else if (json.isJsonObject()) {
            // A lone object becomes a one-element list, so callers get a List in both shapes.
            res.add(context.deserialize(json, RestKey.class));
        } else {
            // Primitives and other elements are rejected; the message names the JsonElement
            // subclass, not the JSON text.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }

        return res;
    }
}
