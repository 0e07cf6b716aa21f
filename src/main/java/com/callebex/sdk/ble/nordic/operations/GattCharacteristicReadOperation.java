/*
 * Reads one characteristic of one service. execute starts the read on the GATT; the read result is
 * later handed to onRead, which forwards the bytes to the optional callback, and
 * getCharacteristicUuid lets that result be matched to this operation.
 */
package com.callebex.sdk.ble.nordic.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.callebex.sdk.ble.nordic.GattCharacteristicReadCallback;

import java.util.UUID;

public class GattCharacteristicReadOperation extends GattOperation {
    private final UUID mService;
    private final UUID mCharacteristic;
    private final GattCharacteristicReadCallback mCallback;

    public GattCharacteristicReadOperation(BluetoothDevice device, UUID service, UUID characteristic, GattCharacteristicReadCallback callback) {
        super(device);
        mService = service;
        mCharacteristic = characteristic;
        mCallback = callback;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        // The characteristic is looked up at run time, so services must already be discovered on
        // this GATT before execute runs.
        gatt.readCharacteristic(gatt.getService(mService).getCharacteristic(mCharacteristic));
    }

    public void onRead(BluetoothGattCharacteristic characteristic) {
        // The callback may be null, in which case the read bytes are dropped.
        if (mCallback != null) {
            mCallback.onCharacteristicRead(characteristic.getValue());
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
