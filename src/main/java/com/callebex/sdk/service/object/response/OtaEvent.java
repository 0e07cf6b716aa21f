package com.callebex.sdk.service.object.response;

/**
 * An event of the vehicle: which operation, with which result.
 */
public class OtaEvent {
    private OtaOperation otaOperation;
    private OtaState otaState;

    public void setOtaOperation(OtaOperation otaOperation) {
        this.otaOperation = otaOperation;
    }

    public void setOtaState(OtaState otaState) {
        this.otaState = otaState;
    }
}
