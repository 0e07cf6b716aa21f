/*
 * Reports that the scan found the device, or a BleError.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleScanCallback {
    void onDeviceFound();

    void onBleError(BleError bleError);
}
