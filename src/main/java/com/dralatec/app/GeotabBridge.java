package com.dralatec.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Forwards connect, execute and disconnect to the current activity, which must be a MainActivity;
 * the token is passed unchanged. With no current activity a call does nothing.
 */
public class GeotabBridge extends ReactContextBaseJavaModule {
            ReactApplicationContext context;
            MainActivity activity;

            public GeotabBridge(ReactApplicationContext reactContext) {
                super(reactContext);
                context = reactContext;
            }

             @ReactMethod
        public void connect(String keylessToken) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).connect(keylessToken);
        }

        @ReactMethod
        public void execute(String command, String keylessToken) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).execute(command, keylessToken);
        }

        @ReactMethod
        public void disconnect() {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).disconnect();
        }
        @Override
        public String getName() {
            // Module names must be unique, and this name keeps these connect and disconnect
            // methods apart from EccoBoxBridge's.
            return "GeotabBridge";
        }
}
