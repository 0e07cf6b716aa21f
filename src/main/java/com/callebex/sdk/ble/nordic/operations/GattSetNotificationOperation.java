/*
 * Does both halves of the notification setup in one execute: the local subscription on the Android
 * side, then the descriptor write that asks the device to send. getCharacteristicUuid identifies
 * which characteristic the operation serves.
 */
package com.callebex.sdk.ble.nordic.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Turns on the notifications of a characteristic; done when the descriptor write is answered.
 */
public class GattSetNotificationOperation extends GattOperation {
    private final UUID mService;
    private final UUID mCharacteristic;
    private final UUID mDescriptor;

    public GattSetNotificationOperation(BluetoothDevice device, UUID service, UUID characteristic, UUID descriptor) {
        super(device);
        mService = service;
        mCharacteristic = characteristic;
        mDescriptor = descriptor;
    }

    @Override
    public void execute(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = gatt.getService(mService).getCharacteristic(mCharacteristic);
        // Enabling it locally only makes Android deliver the notifications to this app; the device
        // sends them only once its descriptor is written below.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(mDescriptor);
        // The standard enable value for the client configuration descriptor; it is stored on the
        // descriptor object that writeDescriptor then sends.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public UUID getCharacteristicUuid() {
        return mCharacteristic;
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
