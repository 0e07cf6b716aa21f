package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: a JavaScript object built on the native side. */
public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putInt(String key, int value);
}
