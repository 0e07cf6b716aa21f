/*
 * The reasons an NFC request fails: the feature is unavailable, or there is no operation.
 */
package com.callebex.sdk.service.nfc.enumerator;

public enum NfcError {
    FEATURE_NOT_AVAILABLE,
    NO_OPERATION
}
