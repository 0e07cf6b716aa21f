/*
 * Signals onUnnamedActionFive; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionFiveCallback extends BleVehicleDataCallback {
    void onUnnamedActionFive();
}
