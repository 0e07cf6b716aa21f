package com.callebex.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Scans for the vehicle module advertising a given name.
 */
public interface Scan {

    /**
     * @return false when a scan is already running
     */
    boolean scan(String deviceName, boolean isLimited, int scanMode);

    /**
     * @return false when no scan runs, or a limited one that only its end can stop
     */
    boolean stopScan();

    interface OtaScanCallback {
        void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, int txPower, float bleVersion);

        void onDeviceNotFound();

        void onScanStopped();

        void onScanFailed(int errorCode);
    }
}
