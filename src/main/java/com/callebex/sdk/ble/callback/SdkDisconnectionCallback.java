/*
 * Reports that the link was disconnected, or a BLE error instead.
 */
package com.callebex.sdk.ble.callback;

public interface SdkDisconnectionCallback extends SdkBleErrorCallback {
    void onDisconnected();
}
