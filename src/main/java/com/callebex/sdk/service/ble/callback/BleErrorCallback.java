package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * The failure half of the vehicle action callbacks, called on the main thread.
 */
public interface BleErrorCallback {
    void onBleError(BleError bleError);
}
