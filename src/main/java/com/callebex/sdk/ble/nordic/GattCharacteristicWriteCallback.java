/*
 * Receives the characteristic once its write has completed.
 */
package com.callebex.sdk.ble.nordic;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattCharacteristicWriteCallback {
    void onCharacteristicWritten(BluetoothGattCharacteristic characteristic);
}
