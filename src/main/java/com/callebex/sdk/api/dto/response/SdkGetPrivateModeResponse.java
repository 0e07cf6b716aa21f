/*
 * Private mode of a key: the current value, null if absent, and an editable flag that reads false
 * if absent.
 */
package com.callebex.sdk.api.dto.response;

public class SdkGetPrivateModeResponse {
    private Boolean currentPrivateMode;
    private boolean editable;

    public Boolean isCurrentPrivateMode() {
        return currentPrivateMode;
    }

    public boolean isEditable() {
        return editable;
    }
}
