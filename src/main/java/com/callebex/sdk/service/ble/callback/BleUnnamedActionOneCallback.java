/*
 * Signals onUnnamedActionOne; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionOneCallback extends BleVehicleDataCallback {
    void onUnnamedActionOne();
}
