package com.callebex.sdk.service.ble.enumerator;

/**
 * The state of the link to the vehicle module.
 */
public enum BluetoothState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    SCANNING
}
