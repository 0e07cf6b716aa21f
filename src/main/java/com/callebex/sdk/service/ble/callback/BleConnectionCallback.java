/*
 * Reports a finished vehicle connection, or the BleError that prevented it.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleConnectionCallback {
    void onConnected();

    void onBleError(BleError bleError);
}
