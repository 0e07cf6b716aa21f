/*
 * Android service the app runs to reach the SDK, built on KeycoreService. onCreate runs the
 * superclass setup and then, when the Application implements ServiceStateCallback, passes this
 * instance to its onServiceReady. That way the app gets the service once it exists. Each other
 * method overrides a KeycoreService method and forwards its arguments and return value unchanged.
 * Session, key, token, NFC and BLE vehicle behaviour therefore all sit in KeycoreService, and the
 * callbacks given here reach it as they are.
 */
package com.callebex.sdk.service;

import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeyCallback;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * The service the app declares and starts. Once created it is handed to the Application when that
 * implements ServiceStateCallback. It opens to the app the KeycoreService calls the app makes.
 */
public class CalleBexService extends KeycoreService {

    @Override
    public void onCreate() {
        // The superclass setup runs first, so KeycoreService is initialised before the app is told
        // the service is ready and begins calling it.
        super.onCreate();
        // When the Application does not implement ServiceStateCallback, no notice is sent, but the
        // service still starts.
        if (getApplication() instanceof ServiceStateCallback) {
            ((ServiceStateCallback) getApplication()).onServiceReady(this);
        }
    }

    /**
     * Returns KeycoreService's result unchanged; the id and listener are passed as given.
     */
    @Override
    public boolean registerBleEvents(int id, BleListener listener) {
        return super.registerBleEvents(id, listener);
    }

    @Override
    public void setNfcEnabled(boolean nfcEnabled) {
        super.setNfcEnabled(nfcEnabled);
    }

    @Override
    public void configureEnvironment(Url url) {
        super.configureEnvironment(url);
    }

    @Override
    public String getAccessDeviceToken() {
        return super.getAccessDeviceToken();
    }

    @Override
    public void openSession(OtaSessionRequest request, AuthenticateCallback authenticateCallback) {
        super.openSession(request, authenticateCallback);
    }

    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated();
    }

    @Override
    public OtaKey getUsedKey() {
        return super.getUsedKey();
    }

    @Override
    public void getKey(OtaKeyRequest otaKeyRequest, GetKeyCallback getKeyCallback) {
        super.getKey(otaKeyRequest, getKeyCallback);
    }

    @Override
    public void switchToKey(OtaKey otaKey, SwitchToKeyCallback useKeyCallback) {
        super.switchToKey(otaKey, useKeyCallback);
    }

    @Override
    public void enableKey(OtaKeyRequest otaKeyRequest, EnableKeyCallback enableKeyCallback) {
        super.enableKey(otaKeyRequest, enableKeyCallback);
    }

    @Override
    public int getRemainingTokenAmount(OtaKey otaKey) {
        return super.getRemainingTokenAmount(otaKey);
    }

    @Override
    public void connect(BleConnectionCallback bleConnectionCallback) {
        super.connect(bleConnectionCallback);
    }

    @Override
    public boolean isConnectedToVehicle() {
        return super.isConnectedToVehicle();
    }

    @Override
    public void disconnect(BleDisconnectionCallback bleDisconnectionCallback) {
        super.disconnect(bleDisconnectionCallback);
    }

    /**
     * Both flags go through unchanged; what they do is decided in KeycoreService.
     */
    @Override
    public void unlockDoors(boolean requestVehicleData, boolean authorizeStart, BleUnlockDoorsCallback bleUnlockDoorsCallback) {
        super.unlockDoors(requestVehicleData, authorizeStart, bleUnlockDoorsCallback);
    }

    @Override
    public void lockDoors(boolean requestVehicleData, BleLockDoorsCallback bleLockDoorsCallback) {
        super.lockDoors(requestVehicleData, bleLockDoorsCallback);
    }

    @Override
    public void disableEngine(boolean requestVehicleData, BleDisableEngineCallback bleDisableEngineCallback) {
        super.disableEngine(requestVehicleData, bleDisableEngineCallback);
    }

    @Override
    public void endKey(OtaKeyRequest otaKeyRequest, EndKeyCallback endKeyCallback) {
        super.endKey(otaKeyRequest, endKeyCallback);
    }

    @Override
    public void getVehicleData(BleVehicleDataCallback bleVehicleDataCallback) {
        super.getVehicleData(bleVehicleDataCallback);
    }

    @Override
    public void enableEngine(boolean requestVehicleData, BleEnableEngineCallback bleEnableEngineCallback) {
        super.enableEngine(requestVehicleData, bleEnableEngineCallback);
    }
}
