/*
 * Notified once the Bluetooth adapter has been switched off.
 */
package com.callebex.sdk.core.receiver;

public interface BleStateListener {
    void onBluetoothOff();
}
