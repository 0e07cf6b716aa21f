/*
 * Lets JavaScript drive an Eccobox device and the phone's Bluetooth by forwarding each call to
 * MainActivity methods of matching purpose. The target activity is looked up again on every call
 * instead of being cached. Most calls return nothing to JavaScript; the two Bluetooth toggles
 * answer through a callback, and checkRegularKey returns its boolean directly.
 */
package com.dralatec.app;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native module that hands each call to whatever activity is current when the call arrives;
 * that activity must be a MainActivity. With no current activity a call does nothing, and
 * checkRegularKey answers false.
 */
public class EccoBoxBridge extends ReactContextBaseJavaModule {
        /**
         * The only state read by the methods; each one asks it for the current activity at call
         * time, so a recreated activity is picked up without re-registering the module.
         */
        ReactApplicationContext context;
        MainActivity activity;

        public EccoBoxBridge(ReactApplicationContext reactContext) {
            super(reactContext);
            context = reactContext;
        }

        @ReactMethod
    public void enableBluetooth(final Callback cb) {
            boolean isEnabled = false;
            // When there is no activity, isEnabled keeps its default of false, so JavaScript
            // receives the same answer as when the activity reports failure.
            if(context.getCurrentActivity() != null) {
                isEnabled = ((MainActivity) context.getCurrentActivity()).enableBluetooth();
            }
        
            // Reached on both paths, so the callback fires exactly once per call, as React Native
            // requires of a Callback.
            cb.invoke(isEnabled);
        }

        @ReactMethod
        public void disableBluetooth(final Callback cb) {
           // Same pattern as enableBluetooth: false covers both a missing activity and a false
           // result from the activity.
           boolean isDisabled = false;
            if(context.getCurrentActivity() != null) {
                isDisabled = ((MainActivity) context.getCurrentActivity()).disableBluetooth();
            }
        
            cb.invoke(isDisabled);
            
        }

         /**
          * mac and timeToScan are passed through unchanged, with no checks here.
          */
         @ReactMethod
        public void scanForDevice(String mac, Integer timeToScan) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).scanForDevice(mac, timeToScan);
        }

        @ReactMethod
        public void scanDevice(Integer timeToScan) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).scanDevice(timeToScan);
        }

         @ReactMethod
        public void connect(Integer timeToConnect) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).connectEccobox(timeToConnect);
        }

        @ReactMethod
        public void disconnect() {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).disconnectEccobox();
        }

        @ReactMethod
        public void disconnectAndClose() {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).disconnectAndCloseEccobox();
        }

        @ReactMethod
        public void clockwise(Integer angle) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).clockwiseEccobox(angle);
        }

        @ReactMethod
        public void counterClockwise(Integer angle) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).counterClockwiseEccobox(angle);
        }

        @ReactMethod
        public void lockButton(String mode) {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).lockButtonEccobox(mode);
        }

        @ReactMethod
        public void openDrawer() {
            if (context.getCurrentActivity() == null) return;
            ((MainActivity)context.getCurrentActivity()).openDrawerEccobox();
        }

        /**
         * Synchronous bridge method: it runs on the JavaScript thread and the caller waits for
         * this boolean instead of receiving it through a callback or promise.
         */
        @ReactMethod(isBlockingSynchronousMethod = true)
        public boolean checkRegularKey(String key) {
            if (context.getCurrentActivity() == null) return false;
            return ((MainActivity)context.getCurrentActivity()).checkRegularKeyEccobox(key);
        }

        @ReactMethod
        public void checkMasterKeyForKeyChange(String masterKey, String keyChangeCode) {
           if (context.getCurrentActivity() == null) return;
           ((MainActivity)context.getCurrentActivity()).checkMasterKeyForChange(masterKey, keyChangeCode);
        }

        /**
         * JavaScript looks the module up under this exact string, so renaming it breaks every
         * caller.
         */
        @Override
        public String getName() {
            return "EccoBoxBridge";
        }
}
