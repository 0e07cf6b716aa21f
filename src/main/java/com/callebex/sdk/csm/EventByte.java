/*
 * Holds one decoded vehicle event as an operation and a status. The public constructor builds the
 * extended form, while the package-private one builds the plain form, so only code in the csm
 * package can create plain events. The getters expose both pairs, and toString prints whichever
 * pair was set.
 */
package com.callebex.sdk.csm;

/**
 * The operation and status of a vehicle event, either in the plain form (Operation, Status) or in
 * the extended form (OperationExtended, StatusExtended); the other pair is null.
 */
public class EventByte {

    /**
     * Order matters: EventValue picks the entry whose position equals the received byte, so
     * reordering or inserting entries in these enums changes how events decode.
     */
    public enum Operation {
        LOCK, UNLOCK, ENGINE_READY, ENGINE_STARTED, ENGINE_STOPED
    }

    /**
     * Same first five names as Operation, followed by six unnamed actions.
     */
    public enum OperationExtended {
        LOCK, UNLOCK, ENGINE_READY, ENGINE_STARTED, ENGINE_STOPED,
        UNNAMED_ACTION_ONE, UNNAMED_ACTION_TWO, UNNAMED_ACTION_THREE, UNNAMED_ACTION_FOUR, UNNAMED_ACTION_FIVE, UNNAMED_ACTION_SIX
    }

    public enum Status {
        OK, INVALID_KEY, REVOKED_KEY, NOT_AVAILABLE, OPERATION_DONE, DEVICE_OUT_OFF_RANGE
    }

    /**
     * A byte beyond the last entry decodes to null in EventValue rather than failing.
     */
    public enum StatusExtended {
        OK, NO_STATUS, NO_KEY, INVALID_KEY, REVOKED, NOT_AVAILABLE, OPERATION_DONE, OUT_OF_RANGE, TOO_EARLY, TOO_LATE,
        BAD_COUNTER, INCORRECT_MILEAGE, NO_TIME_SET, BAD_VIN, GRACE_PERIOD, INTERNAL_ERROR, TOKENS_NOT_MATCHING
    }

    private Operation operation;
    private Status status;
    private OperationExtended operationExtended;
    private StatusExtended statusExtended;

    /**
     * Builds the extended form; operation and status stay null.
     */
    public EventByte(OperationExtended operationExtended, StatusExtended statusExtended) {
        this.operationExtended = operationExtended;
        this.statusExtended = statusExtended;
    }

    EventByte(Operation operation, Status status) {
        this.operation = operation;
        this.status = status;
    }

    public Operation getOperation() {
        return operation;
    }

    public Status getStatus() {
        return status;
    }

    public OperationExtended getOperationExtended() {
        return operationExtended;
    }

    public StatusExtended getStatusExtended() {
        return statusExtended;
    }

    @Override
    public String toString() {
        // Prints the plain pair when either of its values is set; e.g. LOCK with OK gives LOCK/OK,
        // and an extended UNLOCK with TOO_LATE gives UNLOCK/TOO_LATE.
        return operation != null || status != null ? operation + "/" + status : operationExtended + "/" + statusExtended;
    }
}
