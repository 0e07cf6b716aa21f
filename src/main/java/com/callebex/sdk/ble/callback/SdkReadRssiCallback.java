/*
 * Receives a read signal strength with TX power, or a BLE error.
 */
package com.callebex.sdk.ble.callback;

public interface SdkReadRssiCallback extends SdkBleErrorCallback {
    void onRssiRead(int rssi, int txPower);
}
