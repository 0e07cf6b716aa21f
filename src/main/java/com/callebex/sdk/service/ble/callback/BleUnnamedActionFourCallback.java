/*
 * Signals onUnnamedActionFour; vehicle data and BleError come from BleVehicleDataCallback.
 */
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionFourCallback extends BleVehicleDataCallback {
    void onUnnamedActionFour();
}
