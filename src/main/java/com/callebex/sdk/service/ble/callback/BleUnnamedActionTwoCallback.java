/*
 * Signals onUnnamedActionTwo; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionTwoCallback extends BleVehicleDataCallback {
    void onUnnamedActionTwo();
}
