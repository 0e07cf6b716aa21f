package com.callebex.sdk.ble.exception;

import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Exception raised when a BLE operation fails, carrying the related {@link BleError}.
 */
public class BleException extends Exception {

    private BleError bleError = BleError.UNKNOWN;

    /**
     * The given error replaces the UNKNOWN default, even when the argument is null.
     */
    public BleException(BleError bleError, String message) {
        super(message);
        this.bleError = bleError;
    }

    public BleError getBleError() {
        return bleError;
    }
}
