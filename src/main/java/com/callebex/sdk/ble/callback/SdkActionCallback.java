package com.callebex.sdk.ble.callback;

import com.callebex.sdk.database.VehicleSynthesis;

/**
 * A vehicle action: received, then (for lock and unlock) performed, and the vehicle data read after it.
 */
public interface SdkActionCallback extends SdkBleErrorCallback {
    void onCsmData(VehicleSynthesis vehicleSynthesis);

    void onActionReceived();

    default void onActionPerformed(boolean wasSuccess) {
    }
}
