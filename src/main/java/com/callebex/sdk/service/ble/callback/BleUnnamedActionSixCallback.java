/*
 * Signals onUnnamedActionSix; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionSixCallback extends BleVehicleDataCallback {
    void onUnnamedActionSix();
}
