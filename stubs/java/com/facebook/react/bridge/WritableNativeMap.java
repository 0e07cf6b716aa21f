package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for React Native's WritableNativeMap, kept in a Java map. */
public class WritableNativeMap implements WritableMap {
    /**
     * Values sit in a Java map here; React Native's class keeps them in native memory.
     */
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new LinkedHashMap<>(mValues);
    }
}
