package com.callebex.sdk.ble.nordic.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * One GATT step on a device, run by GattManager one at a time. When the step has a completion
 * callback, the next one waits for it, at most getTimeoutInMillis().
 */
public abstract class GattOperation {
    private static final long TIMEOUT_IN_MILLIS = 10000;

    private final BluetoothDevice mDevice;

    public GattOperation(BluetoothDevice device) {
        mDevice = device;
    }

    public abstract void execute(BluetoothGatt gatt);

    public abstract boolean hasAvailableCompletionCallback();

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public long getTimeoutInMillis() {
        return TIMEOUT_IN_MILLIS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on " + (mDevice == null ? "no device" : mDevice.getAddress());
    }
}
