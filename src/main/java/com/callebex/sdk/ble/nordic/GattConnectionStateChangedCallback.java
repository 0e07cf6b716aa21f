/*
 * Notified when the GATT link comes up or goes down.
 */
package com.callebex.sdk.ble.nordic;

public interface GattConnectionStateChangedCallback {
    void onConnected();

    void onDisconnected();
}
