package com.facebook.react.modules.core;

/** Stand-in for React Native's DeviceEventManagerModule: holds the JavaScript event emitter. */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
