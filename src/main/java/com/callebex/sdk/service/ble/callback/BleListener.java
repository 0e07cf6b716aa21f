package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

/**
 * Registered with the service: events the vehicle sends on its own, and every link state change.
 */
public interface BleListener {
    void onActionPerformed(OtaOperation otaOperation, OtaState otaState);

    void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState);
}
