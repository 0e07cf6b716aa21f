/*
 * Writes a fixed byte array to one characteristic of one service. execute stores the value and
 * starts the write; the write result is later handed to onWritten, which forwards it to the
 * optional callback, and getCharacteristicUuid lets that result be matched to this operation.
 */
package com.callebex.sdk.ble.nordic.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.callebex.sdk.ble.nordic.GattCharacteristicWriteCallback;

import java.util.UUID;

public class GattCharacteristicWriteOperation extends GattOperation {
    private final UUID mService;
    private final UUID mCharacteristic;
    private final byte[] mValue;
    private final GattCharacteristicWriteCallback mCallback;

    public GattCharacteristicWriteOperation(BluetoothDevice device, UUID service, UUID characteristic, byte[] value, GattCharacteristicWriteCallback callback) {
        super(device);
        mService = service;
        mCharacteristic = characteristic;
        mValue = value;
        mCallback = callback;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // The characteristic is looked up at run time, so services must already be discovered on
        // this GATT.
        BluetoothGattCharacteristic characteristic = gatt.getService(mService).getCharacteristic(mCharacteristic);
        // The value is stored on the characteristic object first, because writeCharacteristic
        // sends whatever value that object holds.
        characteristic.setValue(mValue);
        gatt.writeCharacteristic(characteristic);
    }

    public void onWritten(BluetoothGattCharacteristic characteristic) {
        // The callback may be null; the write still happens but nobody is told.
        if (mCallback != null) {
            mCallback.onCharacteristicWritten(characteristic);
        }
    }

    public UUID getCharacteristicUuid() {
        return mCharacteristic;
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
