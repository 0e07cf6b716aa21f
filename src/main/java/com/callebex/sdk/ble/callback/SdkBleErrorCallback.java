/*
 * Reports a BLE failure as a BleError; several SDK callbacks inherit it.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface SdkBleErrorCallback {
    void onSdkBleError(BleError bleError);
}
