package com.facebook.react.bridge;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module made with the host's context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }
}
