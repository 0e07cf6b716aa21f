/*
 * Signals onUnnamedActionThree; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionThreeCallback extends BleVehicleDataCallback {
    void onUnnamedActionThree();
}
