/*
 * Exposes a vehicle access service to React Native JavaScript. Each @ReactMethod forwards to the
 * calleBexService field and answers through one or two JS Callbacks, while vehicle data updates
 * and Bluetooth state changes are pushed as device events. The service arrives asynchronously
 * through the application object, which also registers this bridge as the BLE listener; calls made
 * before that meet a null service. Key methods fetch or enable a key on the server and then switch
 * to it, and the connect, lock, unlock and engine commands then act over Bluetooth. A React Native
 * callback may run only once, so most asynchronous handlers guard their calls with one-element
 * boolean arrays.
 */
package com.dralatec.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * React Native module named "CalleBexBridge" that forwards JS calls to CalleBexService and answers
 * through callbacks or device events. As the BleListener it turns Bluetooth state changes into
 * "PairingStateChange" events.
 */
public class CalleBexBridge extends ReactContextBaseJavaModule implements BleListener {
    /**
     * Set only in onServiceReady and shared by every bridge method. configureEnvironment,
     * accessDeviceToken and authenticated check it for null; the other methods that use it go
     * straight to it.
     */
    CalleBexService calleBexService;
    MainActivity activity;
    /**
     * Kept to reach the JS event emitter, the current activity and Android system services.
     */
    ReactApplicationContext context;

    /**
     * Listener id handed to registerBleEvents together with this bridge once the service is ready.
     */
    private int idBleEvent = 125456;

    /**
     * The service is handed over asynchronously through MainApplication. Until onServiceReady
     * runs, calleBexService is null, and methods without a null check fail into their catch block.
     */
    public CalleBexBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;

        // Service events listener
        ((MainApplication) reactContext.getApplicationContext()).setOnListenService(new ServiceStateCallback() {

            @Override
            public void onServiceReady(CalleBexService service) {
                calleBexService = service;
                // Registering this bridge as BleListener under idBleEvent is what routes
                // onBluetoothStateChanged and onActionPerformed to this object; NFC is switched on
                // at the same moment.
                calleBexService.registerBleEvents(idBleEvent, CalleBexBridge.this);
                calleBexService.setNfcEnabled(true);
                Log.d("CalleBexBridge", "Service is ready!");
            }


        });
    }

    @Override
    public String getName() {
        // JS looks the module up under this string in NativeModules, so it must match the name the
        // JS side uses.
        return "CalleBexBridge";
    }

    @ReactMethod
    public void configureEnvironment(String environment) {
        try {
            // Before the service is ready the call is dropped with no feedback, because this
            // method has no callback.
            if (calleBexService == null) return;
            Log.d("CalleBexBridge", "Configuration environment: " + environment);
            // Only these three exact lowercase strings select an environment; any other value,
            // such as "QA", leaves the configuration untouched. A null environment throws here and
            // ends in the catch block.
            if (environment.equals("qa")) {
                calleBexService.configureEnvironment(Url.QA);
            } else if (environment.equals("sandbox")) {
                calleBexService.configureEnvironment(Url.SANDBOX);
            } else if (environment.equals("production")) {
                calleBexService.configureEnvironment(Url.PRODUCTION);
            }
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error configuring environment: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void accessDeviceToken(Callback cbError) {
        try {
            if(calleBexService == null) {
                Log.w("CalleBexBridge", "No callebexService");
                // The callback is error-first: (message, null) on failure and (null, token) on
                // success, so JS checks the first argument before reading the token.
                cbError.invoke("No callebexService", null);
                return;
            }

            Log.d("CalleBexBridge", "accessDeviceToken requested");
            cbError.invoke(null, calleBexService.getAccessDeviceToken());
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error accessDeviceToken: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage(), null);
        }
    }

    @ReactMethod
    public void openSessionWithToken(String token, Callback cbSuccess, Callback cbError) {
        try {
            Log.d("CalleBexBridge", "Opening session with token");

            // The raw token is wrapped into a session request. Success calls cbSuccess with no
            // arguments, an API error passes only the numeric return code, and a thrown exception,
            // for example from a null service, passes its message instead.
            calleBexService.openSession(new OtaSessionRequest.AccessDeviceBuilder(token).create(), new AuthenticateCallback() {
                @Override
                public void onAuthenticated() {
                    Log.i("CalleBexBridge", "onApiSuccess: ");
                    cbSuccess.invoke();
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    Log.w("CalleBexBridge", "onApiError: "+ httpStatus);
                    Log.w("CalleBexBridge", "onApiError: "+ apiCode.getReturnCode());
                    cbError.invoke(apiCode.getReturnCode());
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error openSessionWithToken: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void authenticated(Callback cb) {
        try {
            // A missing service reports false rather than an error, so JS sees "not ready" the
            // same way as "not authenticated".
            if(calleBexService == null) {
                cb.invoke(false);
                return;
            }
            Log.d("CalleBexBridge", "authenticated? " + calleBexService.isAuthenticated());
            cb.invoke(calleBexService.isAuthenticated());
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error authenticated: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void currentKey(Callback cb) {
        try {
            // getUsedKey is read twice, once for the log and once for the result. With no active
            // key convertKey returns null, which JS receives the same way as the failure from the
            // catch block.
            Log.d("CalleBexBridge", "currentKey " + convertKey(calleBexService.getUsedKey()));
            cb.invoke(convertKey(calleBexService.getUsedKey()));
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error currentKey: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(null);
        }
    }

    @ReactMethod
    public void keyWithId(int id, Callback cbSuccess, Callback cbError) {
        try {
            // The JS number arrives as an int and is widened to long for the request. Success
            // takes two asynchronous steps: first fetch the key, then make it the active key.
            // cbSuccess fires only after the switch completes.
            calleBexService.getKey(new OtaKeyRequest.GetKeyBuilder().setOtaId((long) id).create(), new GetKeyCallback() {
                @Override public void onGetKey(final OtaKey key) {
                    Log.d("CalleBexBridge", "Unlock prefix keywithId onGetKey " + (key != null ? key.getOtaId() : "null"));
                    // Set the key as the key to use to act on the vehicle
                    calleBexService.switchToKey(key, new SwitchToKeyCallback() {
                        @Override public void onKeySwitched(OtaKey key2) {
                            Log.d("CalleBexBridge", "Unlock prefix keywithId onKeySwitched " + (key2 != null ? key2.getOtaId() : "null"));
                            // Returns the key delivered by onGetKey, not key2 from the switch
                            // callback.
                            cbSuccess.invoke(convertKey(key));
                        }
                    });
                }

                @Override public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    Log.w("CalleBexBridge", "onApiError httpStatus: "+ httpStatus);
                    Log.w("CalleBexBridge", "onApiError apiCode: "+ apiCode.getReturnCode());
                    // API errors pass two arguments (status name, return code), while the catch
                    // block passes a single message, so JS must handle both shapes.
                    cbError.invoke(httpStatus.name(), apiCode.getReturnCode());
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error keyWithId: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void enableKey(int id, Callback cbSuccess, Callback cbError) {
        try {
            // Same two-step flow as keyWithId, except that the server call enables the key before
            // it becomes the active key.
            calleBexService.enableKey(new OtaKeyRequest.EnableKeyBuilder((long) id).create(), new EnableKeyCallback() {
                @Override public void onEnableKey(final OtaKey key) {
                    // Set the key as the key to use to act on the vehicle
                    calleBexService.switchToKey(key, new SwitchToKeyCallback() {
                        @Override public void onKeySwitched(OtaKey key2) {
                            Log.d("CalleBexBridge", "Unlock prefix enableKey onKeySwitched " + (key2 != null ? key2.getOtaId() : "null"));
                            cbSuccess.invoke(convertKey(key));
                        }
                    });
                }

                @Override public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    Log.w("CalleBexBridge", "onApiError httpStatus: "+ httpStatus);
                    Log.w("CalleBexBridge", "onApiError apiCode: "+ apiCode.getReturnCode());
                    cbError.invoke(httpStatus.name(), apiCode.getReturnCode());
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error enableKey: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }


    @ReactMethod
    public void connectToVehicleWithCompletion(Callback cb) {
        try {
            // Logs the remaining token amount and the id of the active key before connecting.
            // These calls also throw when the service is missing, which sends the exception
            // message to cb.
            System.out.println("connecting!! " + calleBexService.getRemainingTokenAmount(calleBexService.getUsedKey()));
            System.out.println("connecting unlock prefix " + (calleBexService.getUsedKey() != null ? calleBexService.getUsedKey().getOtaId() : "null"));
            // A one-element array gives the anonymous callback a mutable flag, since captured
            // locals must be effectively final. It stops cb from being invoked a second time when
            // the SDK reports more than once.
            final boolean isCbCalled[] = {false};
            calleBexService.connect(new BleConnectionCallback() {

                @Override
                public void onConnected() {
                    System.out.println("connected ? " + calleBexService.isConnectedToVehicle());
                    if(!isCbCalled[0]) {
                        // 0 means connected; any other value passed to cb is an error name or an
                        // exception message.
                        cb.invoke(0);
                        isCbCalled[0] = true;
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    System.out.println("connect error " + bleError);
                    // ALREADY_CONNECTED counts as success, so a second connect still yields 0.
                    // Every other BleError reaches JS as its toString text.
                    if(!isCbCalled[0] && bleError.equals(BleError.ALREADY_CONNECTED)) {
                        cb.invoke(0);
                        isCbCalled[0] = true;
                    } else if(!isCbCalled[0]) {
                        cb.invoke(bleError.toString());
                        isCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error connectToVehicleWithCompletion: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void disconnect(Callback cb) {
        try {
            final boolean isCbCalled[] = {false};
            System.out.println("disconnecting!");
            calleBexService.disconnect(new BleDisconnectionCallback() {
                @Override
                public void onDisconnected() {
                    System.out.println("disconnected!");
                    if(!isCbCalled[0]) {
                        // The disconnected path and the error path both invoke cb with no
                        // arguments, so JS sees a disconnect error the same as success. Only the
                        // catch block passes a message.
                        cb.invoke();
                        isCbCalled[0] = true;
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    System.out.println("Disconnect error ! " + bleError);
                    if(!isCbCalled[0]) {
                        cb.invoke();
                        isCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error disconnect: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void unlockDoors(Callback cbSuccess, Callback cbError) {
        try {
            // Two separate flags limit each callback to one call on its own. After cbSuccess has
            // run, a later BleError outside the success-mapped kinds can still reach cbError once.
            final boolean isErrCbCalled[] = {false};
            final boolean isSuccessCbCalled[] = {false};
            Log.d("CalleBexBridge", "unlocking!");
            calleBexService.unlockDoors(true, true, new BleUnlockDoorsCallback() {
                @Override
                public void onUnlockPerformed(boolean b) {
                    Log.d("CalleBexBridge", "unlocked !");
                    // The boolean the SDK passes to onUnlockPerformed is not forwarded; cbSuccess
                    // is invoked with no argument.
                    if(!isSuccessCbCalled[0]) cbSuccess.invoke();
                    isSuccessCbCalled[0] = true;
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    // Vehicle data that arrives during the command is pushed as a
                    // VehicleDataUpdated event rather than through the callbacks, so it may be
                    // emitted several times. The payload is null when conversion fails.
                    WritableMap vehicleData = convertVehicleData(otaVehicleData);
                    context
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("VehicleDataUpdated", vehicleData);
                }

                @Override
                public void onBleError(BleError bleError) {
                    Log.w("CalleBexBridge", "unlock error " + bleError);
                    // Lost connection, abort and both time-outs go to cbSuccess with "TIME_OUT",
                    // and OPERATION_IN_PROGRESS goes to cbSuccess with the error's text. JS must
                    // therefore inspect cbSuccess's argument, where no argument means the doors
                    // were unlocked. Only the remaining errors go to cbError.
                    if(!isSuccessCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED) || bleError.equals(BleError.OPERATION_ABORTED)
                            || bleError.equals(BleError.TIME_OUT_ACTION) || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                        cbSuccess.invoke("TIME_OUT");
                        isSuccessCbCalled[0] = true;
                    } else if(!isSuccessCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        cbSuccess.invoke(bleError.toString());
                        isSuccessCbCalled[0] = true;
                    } else if(!isErrCbCalled[0]) {
                        cbError.invoke(bleError.toString());
                        isErrCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error unlockDoors: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void lockDoors(Callback cbSuccess, Callback cbError) {
        try {
            // Unlike unlockDoors, one flag guards both callbacks, so across success and every
            // error at most one JS callback runs in total.
            final boolean isCbCalled[] = {false};
            Log.d("CalleBexBridge", "locking!");
            calleBexService.lockDoors(true, new BleLockDoorsCallback() {
                @Override
                public void onLockPerformed(boolean b) {
                    Log.d("CalleBexBridge", "locked !");
                    if(!isCbCalled[0]) cbSuccess.invoke();
                    isCbCalled[0] = true;
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    WritableMap vehicleData = convertVehicleData(otaVehicleData);
                    context
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("VehicleDataUpdated", vehicleData);
                }

                @Override
                public void onBleError(BleError bleError) {
                    Log.w("CalleBexBridge", "lock error " + bleError);
                    // Same classification as unlockDoors: time-out kinds map to
                    // cbSuccess("TIME_OUT"), an operation in progress maps to cbSuccess with the
                    // error text, and everything else maps to cbError.
                    if(!isCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED) || bleError.equals(BleError.OPERATION_ABORTED)
                            || bleError.equals(BleError.TIME_OUT_ACTION) || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                        cbSuccess.invoke("TIME_OUT");
                        isCbCalled[0] = true;
                    } else if(!isCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        cbSuccess.invoke(bleError.toString());
                        isCbCalled[0] = true;
                    } else if(!isCbCalled[0]) {
                        cbError.invoke(bleError.toString());
                        isCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error lockDoors: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void disableEngine(Callback cbSuccess, Callback cbError) {
        try {
            // Two flags, as in unlockDoors: cbSuccess and cbError are each limited to one call
            // independently of each other.
            final boolean isErrCbCalled[] = {false};
            final boolean isSuccessCbCalled[] = {false};
            System.out.println("disabling engine!");
            calleBexService.disableEngine(true, new BleDisableEngineCallback() {
                @Override
                public void onDisableEngine() {
                    System.out.println("disabled!");
                    if(!isSuccessCbCalled[0]) cbSuccess.invoke();
                    isSuccessCbCalled[0] = true;
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    WritableMap vehicleData = convertVehicleData(otaVehicleData);
                    context
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("VehicleDataUpdated", vehicleData);
                }

                @Override
                public void onBleError(BleError bleError) {
                    System.out.println("disable engine error " + bleError);
                    // Same classification as the door commands, with cbSuccess receiving a text
                    // argument for time-outs and for an operation already in progress.
                    if(!isSuccessCbCalled[0] && (bleError.equals(BleError.NOT_CONNECTED) || bleError.equals(BleError.OPERATION_ABORTED)
                            || bleError.equals(BleError.TIME_OUT_ACTION) || bleError.equals(BleError.TIME_OUT_VEHICLE_DATA))) {
                        cbSuccess.invoke("TIME_OUT");
                        isSuccessCbCalled[0] = true;
                    } else if(!isSuccessCbCalled[0] && bleError.equals(BleError.OPERATION_IN_PROGRESS)) {
                        cbSuccess.invoke(bleError.toString());
                        isSuccessCbCalled[0] = true;
                    } else if (!isErrCbCalled[0]) {
                        cbError.invoke(bleError.toString());
                        isErrCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error disableEngine: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    @ReactMethod
    public void endKey(Integer id, Callback cbSuccess, Callback cbError) {
        try {
            final boolean isErrCbCalled[] = {false};
            final boolean isSuccessCbCalled[] = {false};
            System.out.println("ending key!");
            // The boxed id is unboxed and then widened to long. A null id throws here and ends in
            // the catch block with the exception message.
            calleBexService.endKey(new OtaKeyRequest.EndKeyBuilder((long) id.intValue()).create(), new EndKeyCallback() {

                @Override
                public void onEndKey(OtaKey otaKey) {
                    System.out.println("key ended!");
                    if(!isSuccessCbCalled[0])cbSuccess.invoke();
                    isSuccessCbCalled[0] = true;
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode apiCode) {
                    System.out.println("end key error " + apiCode.getReturnCode());
                    if(!isErrCbCalled[0]) {
                        // The return code is converted to a String here, whereas
                        // openSessionWithToken passes it unconverted.
                        cbError.invoke(String.valueOf(apiCode.getReturnCode()));
                        isErrCbCalled[0] = true;
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error endKey: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    /**
     * Each callback fires at most once. This is not wrapped in try, so an exception here is not
     * turned into a cbError call.
     */
    @ReactMethod
    public void getVehicleData(Callback cbSuccess, Callback cbError) {
        // Only the first data update reaches cbSuccess. Later updates are dropped rather than
        // emitted as events.
        final boolean isErrCbCalled[] = {false};
        final boolean isSuccessCbCalled[] = {false};
        System.out.println("getting vehicle data!");
        calleBexService.getVehicleData(new BleVehicleDataCallback() {

            @Override public void onVehicleDataUpdated(final OtaVehicleData otaVehicleData) {
                WritableMap vehicleData = convertVehicleData(otaVehicleData);
                // A null OtaVehicleData, or a failed conversion, yields cbSuccess(null).
                if(!isSuccessCbCalled[0]) cbSuccess.invoke(vehicleData);
                isSuccessCbCalled[0] = true;
            }

            @Override public void onBleError(BleError error) {
                System.out.println("getVehicleData error " + error);
                if(!isErrCbCalled[0]) cbError.invoke(error.toString());
                isErrCbCalled[0] = true;
            }
        });
    }

    @ReactMethod
    public void enableBluetooth(Callback cb) {
        try {
            // Without a current activity this reports false. The activity is cast to MainActivity,
            // and an activity of another type throws ClassCastException, which is also reported as
            // false.
            cb.invoke(this.context.getCurrentActivity() != null ?
                    ((MainActivity) this.context.getCurrentActivity()).enableBluetooth() : false);
        } catch(Exception ex) {
            Log.e("CalleBexBridge", "Error enableBluetooth: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void disableBluetooth(Callback cb) {
        try {
            // Mirrors enableBluetooth: no activity or a failed cast reports false, otherwise
            // MainActivity's result is passed through.
            cb.invoke(this.context.getCurrentActivity() != null ?
                    ((MainActivity) this.context.getCurrentActivity()).disableBluetooth() : false);
        } catch(Exception ex) {
            Log.e("CalleBexBridge", "Error disableBluetooth: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void connected(Callback cb) {
        try {
            // A missing service throws here and is reported as false, the same answer as "not
            // connected".
            cb.invoke(calleBexService.isConnectedToVehicle());
        } catch(Exception ex) {
            Log.e("CalleBexBridge", "Error connected: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void isBackgroundAccessRestricted(Callback cb) {
        try {
            ConnectivityManager manager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getRestrictBackgroundStatus exists only from API 24 (Android 7.0); older versions
            // always report false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // ENABLED means Data Saver is on and this app is not whitelisted. The WHITELISTED
                // and DISABLED statuses both lead to false.
                if (manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    // Background data usage is restricted for this app
                    cb.invoke(true);
                    return;
                }

                cb.invoke(false);
            } else {
                cb.invoke(false);
            }
        } catch(Exception ex) {
            Log.e("CalleBexBridge", "Error isBackgroundAccessRestricted: " + ex.getMessage());
            ex.printStackTrace();
            cb.invoke(false);
        }
    }

    @ReactMethod
    public void enableEngine(Callback cbSuccess, Callback cbError) {
        try {
            // Error reports are limited to a single cbError call by this flag.
            final boolean isErrCbCalled[] = {false};
            System.out.println("enabling engine!");
            calleBexService.enableEngine(true, new BleEnableEngineCallback() {
                // Vehicle data is pushed as a VehicleDataUpdated event, as in the door and
                // disableEngine commands.
                @Override public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    WritableMap vehicleData = convertVehicleData(otaVehicleData);
                    context
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("VehicleDataUpdated", vehicleData);
                }

                @Override public void onEnableEngine() {
                    System.out.println("enabled!");
                    cbSuccess.invoke();
                }

                @Override public void onBleError(BleError error) {
                    System.out.println("enableEngine error " + error);
                    if(!isErrCbCalled[0]) cbError.invoke(error.toString());
                    isErrCbCalled[0] = true;
                }
            });
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error enableEngine: " + ex.getMessage());
            ex.printStackTrace();
            cbError.invoke(ex.getMessage());
        }
    }

    /**
     * Required by BleListener; operation results are not forwarded to JS from here.
     */
    @Override
    public void onActionPerformed(OtaOperation otaOperation, OtaState otaState) {}

    @Override
    public void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState) {
        try {
            WritableMap params = Arguments.createMap();

            // Only CONNECTED counts as paired, and every other state sends isPaired false.
            // previousState is not read, so an event is emitted on each change even when isPaired
            // stays the same.
            if (newState.equals(BluetoothState.CONNECTED)) {
                params.putBoolean("isPaired", true);
            } else {
                params.putBoolean("isPaired", false);
            }

            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PairingStateChange", params);
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error onBluetoothStateChanged: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private WritableMap convertVehicleData(OtaVehicleData data) {
        try {
            // Null input gives a null map, which callers pass on unchanged as the event or
            // callback payload.
            if(data == null) return null;

            WritableMap vehicleData = new WritableNativeMap();
            // Only the engine state is copied, so JS receives a map of the form {engineOn:
            // boolean}.
            vehicleData.putBoolean("engineOn", data.isEngineRunning());
            return vehicleData;
        } catch (Exception ex) {
            Log.e("CalleBexBridge", "Error convertVehicleData: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    private ReadableMap convertKey(OtaKey key) {
        try {
            if(key == null) return null;

            WritableMap keyMap = new WritableNativeMap();
            // The id is narrowed with intValue to fit the map's int field. For an id above
            // Integer.MAX_VALUE only the low 32 bits remain, for example 4294967301 becomes 5.
            keyMap.putInt("otaId", key.getOtaId().intValue());
            keyMap.putBoolean("enabled", key.isEnabled());
            return keyMap;
        } catch (Exception ex) {
            // Any exception, such as a null id, returns null instead of a partly filled map.
            Log.e("CalleBexBridge", "Error convertKey: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }
}
