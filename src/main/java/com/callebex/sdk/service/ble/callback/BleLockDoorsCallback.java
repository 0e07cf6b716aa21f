package com.callebex.sdk.service.ble.callback;

public interface BleLockDoorsCallback extends BleVehicleDataCallback {
    /**
     * The vehicle has accepted the lock; onLockPerformed follows.
     */
    default void onLockingDoors() {
    }

    void onLockPerformed(boolean wasSuccess);
}
