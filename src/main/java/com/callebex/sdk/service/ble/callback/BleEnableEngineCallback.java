/*
 * Enable-engine success, with vehicle data and BleError inherited from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleEnableEngineCallback extends BleVehicleDataCallback {
    void onEnableEngine();
}
