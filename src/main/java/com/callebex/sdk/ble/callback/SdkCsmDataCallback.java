/*
 * Receives the vehicle synthesis read from the module, or a BLE error.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.database.VehicleSynthesis;

public interface SdkCsmDataCallback extends SdkBleErrorCallback {
    void onCsmData(VehicleSynthesis vehicleSynthesis);
}
