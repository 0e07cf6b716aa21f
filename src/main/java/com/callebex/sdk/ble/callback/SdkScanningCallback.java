/*
 * Signals that a scan found the device, or reports a BLE error.
 */
package com.callebex.sdk.ble.callback;

public interface SdkScanningCallback extends SdkBleErrorCallback {
    void onDeviceFound();
}
