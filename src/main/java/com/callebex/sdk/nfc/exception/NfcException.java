/*
 * Checked exception carrying, beside its message, the NfcError value that callers read back with
 * getNfcError.
 */
package com.callebex.sdk.nfc.exception;

import com.callebex.sdk.service.nfc.enumerator.NfcError;

public class NfcException extends Exception {
    private final NfcError nfcError;

    public NfcException(String message, NfcError nfcError) {
        super(message);
        this.nfcError = nfcError;
    }

    public NfcError getNfcError() {
        return nfcError;
    }
}
