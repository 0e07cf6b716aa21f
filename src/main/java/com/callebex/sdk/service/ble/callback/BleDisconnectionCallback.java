/*
 * Reports a finished disconnection, or the BleError that prevented it.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleDisconnectionCallback {
    void onDisconnected();

    void onBleError(BleError bleError);
}
