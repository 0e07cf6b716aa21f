/*
 * Reports a connection result with the RSSI, plus a BleError on failure.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface SdkConnectionCallback {
    void onConnected(int rssi);

    void onConnectionError(int rssi, BleError bleError);
}
