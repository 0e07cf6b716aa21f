/*
 * Lets Gson read a List<RestVehicle> whether the Rest API sends an array of vehicle objects or a
 * single object. Each object is deserialized through the context as a RestVehicle, and the results
 * are collected into a new list in array order.
 */
package com.callebex.sdk.api.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Vehicle serializer compatible with Rest API.
 * 
 */
public class RestVehicleSerializer implements JsonDeserializer<List<RestVehicle>> {
    @Override
    public List<RestVehicle> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        List<RestVehicle> res = new ArrayList<>();

        if (json.isJsonArray()) {
            JsonArray vehicleObjArray = json.getAsJsonArray();
            for (JsonElement vehicleObj : vehicleObjArray) {
                res.add(context.deserialize(vehicleObj, RestVehicle.class));
            }
        } else if (json.isJsonObject()) {
            // A single object is wrapped as a one-element list, so callers handle one shape only.
            res.add(context.deserialize(json, RestVehicle.class));
        } else {
            // Any other element, such as a primitive, is rejected; the message names the element's
            // class rather than its content.
            throw new RuntimeException("Unexpected JSON type: " + json.getClass());
        }

        return res;
    }
}
