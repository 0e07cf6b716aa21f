package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's ReadableMap: a JavaScript object. */
public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
