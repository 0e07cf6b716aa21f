/*
 * Receives vehicle events decoded as EventValue, and Bluetooth state changes given as new and
 * previous state.
 */
package com.callebex.sdk.ble.callback;

import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

public interface SdkBleListener {
    void onActionPerformed(EventValue eventValue);

    void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState);
}
