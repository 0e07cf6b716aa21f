package com.dralatec.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposes initEid to JavaScript; arguments go unchanged to the current activity, which must be a
 * MainActivity. With no current activity the call does nothing.
 */
public class EidBridge extends ReactContextBaseJavaModule {
        ReactApplicationContext context;
        MainActivity activity;

        public EidBridge(ReactApplicationContext reactContext) {
            super(reactContext);
            context = reactContext;
        }

        @ReactMethod
        public void initEid(Integer documentType, String authorizationToken, String lang) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).initEid(documentType, authorizationToken, lang);
        }

        @Override
        public String getName() {
            // JavaScript finds the module under this name.
            return "EidBridge";
        }
}
