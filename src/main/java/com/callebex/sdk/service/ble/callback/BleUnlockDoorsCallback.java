package com.callebex.sdk.service.ble.callback;

public interface BleUnlockDoorsCallback extends BleVehicleDataCallback {
    /**
     * The vehicle has accepted the unlock; onUnlockPerformed follows.
     */
    default void onUnlockingDoors() {
    }

    void onUnlockPerformed(boolean wasSuccess);
}
