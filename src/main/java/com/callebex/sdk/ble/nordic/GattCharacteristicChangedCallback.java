/*
 * Receives a changed characteristic together with the address of the device that sent it.
 */
package com.callebex.sdk.ble.nordic;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattCharacteristicChangedCallback {
    void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);
}
