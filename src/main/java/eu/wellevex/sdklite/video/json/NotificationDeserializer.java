package eu.wellevex.sdklite.video.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads a session event, {"event": name, "payload": ...}, decoding the payload into the type that
 * the name selects. A full generic type wins over a class; an unknown name keeps the payload as
 * plain JSON values (maps, lists, strings, numbers).
 */
public class NotificationDeserializer implements JsonDeserializer<ProtocolEvent> {
    private final Map<String, Class<?>> eventClasses;
    private final Map<String, Type> eventTypes;

    public NotificationDeserializer(Map<String, Class<?>> eventClasses, Map<String, Type> eventTypes) {
        this.eventClasses = eventClasses;
        this.eventTypes = eventTypes;
    }

    @Override
    public ProtocolEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        JsonElement name = object.get("event");
        if (name == null || !name.isJsonPrimitive()) {
            throw new JsonParseException("Event without a name: " + json);
        }
        String event = name.getAsString();
        Type type = eventTypes.containsKey(event) ? eventTypes.get(event) : eventClasses.getOrDefault(event, Object.class);
        return new ProtocolEvent(event, context.deserialize(object.get("payload"), type));
    }
}
