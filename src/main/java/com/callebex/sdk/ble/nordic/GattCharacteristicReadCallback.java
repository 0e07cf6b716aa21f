/*
 * Receives the raw bytes of a completed characteristic read.
 */
package com.callebex.sdk.ble.nordic;

public interface GattCharacteristicReadCallback {
    void onCharacteristicRead(byte[] value);
}
