/*
 * Receives the RSSI value from a completed remote RSSI read.
 */
package com.callebex.sdk.ble.nordic;

public interface GattRemoteRssiReadCallback {
    void onRemoteRssiRead(int rssi);
}
