/*
 * Delivers a read RSSI value with its status, or a BleError.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleReadRssiCallback {
    void onRssiRead(int rssi, int status);

    void onBleError(BleError bleError);
}
