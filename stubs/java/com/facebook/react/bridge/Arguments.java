package com.facebook.react.bridge;

/** Stand-in for React Native's Arguments: makes the maps handed to JavaScript. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
