/*
 * Asks the connected device for its signal strength (RSSI) as one GATT operation and passes the
 * reading to an optional callback. execute only starts the read. The value arrives later through
 * onReadRemoteRssi, which the code that receives the GATT result must call.
 * hasAvailableCompletionCallback always reports true.
 */
package com.callebex.sdk.ble.nordic.operations;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.callebex.sdk.ble.nordic.GattRemoteRssiReadCallback;
import com.callebex.sdk.core.tool.OtaLogger;

public class GattReadRemoteRssiOperation extends GattOperation{
    private final GattRemoteRssiReadCallback mCallback;

    public GattReadRemoteRssiOperation(BluetoothDevice device, GattRemoteRssiReadCallback callback) {
        super(device);
        mCallback = callback;
    }

    @Override
    public void execute(final BluetoothGatt gatt) {
        OtaLogger.log(Log.DEBUG, "GattReadRemoteRssiOperation", "Reading RSSI");
        // The RSSI is not returned here; it comes back asynchronously and reaches the callback
        // through onReadRemoteRssi.
        gatt.readRemoteRssi();
    }

    public void onReadRemoteRssi(int rssi) {
        // The callback is optional, and with none the reading is dropped.
        if (mCallback == null)
            return;
        mCallback.onRemoteRssiRead(rssi);
    }

    @Override
    public boolean hasAvailableCompletionCallback() {
        return true;
    }
}
