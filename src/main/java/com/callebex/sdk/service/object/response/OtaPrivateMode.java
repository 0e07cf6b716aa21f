/*
 * A serializable pair holding the current private mode, which is a nullable `Boolean`, and whether
 * it can be edited, which defaults to false.
 */
package com.callebex.sdk.service.object.response;

import java.io.Serializable;

public class OtaPrivateMode implements Serializable {
    private Boolean currentPrivateMode;
    private boolean isEditable;

    public Boolean getCurrentPrivateMode() {
        return currentPrivateMode;
    }

    public void setCurrentPrivateMode(Boolean currentPrivateMode) {
        this.currentPrivateMode = currentPrivateMode;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }
}
