package com.callebex.sdk.csm;

/**
 * An event notification, decoded from [operation, status, action id (u16)]: operation and status
 * are ordinals of EventByte's enums, the extended ones when the operation byte has 0x80 set.
 */
public class EventValue {
    private final EventByte eventByte;
    private final Integer actionId;

    public EventValue(byte[] value) {
        int operation = value[0] & 0x7F;
        int status = value[1] & 0xFF;
        if ((value[0] & 0x80) != 0) {
            eventByte = new EventByte(at(EventByte.OperationExtended.values(), operation), at(EventByte.StatusExtended.values(), status));
        } else {
            eventByte = new EventByte(at(EventByte.Operation.values(), operation), at(EventByte.Status.values(), status));
        }
        actionId = value.length >= 4 ? ((value[2] & 0xFF) << 8) | (value[3] & 0xFF) : null;
    }

    public EventValue(EventByte eventByte, Integer actionId) {
        this.eventByte = eventByte;
        this.actionId = actionId;
    }

    private static <E> E at(E[] values, int ordinal) {
        return ordinal < values.length ? values[ordinal] : null;
    }

    public EventByte getEventByte() {
        return eventByte;
    }

    public Integer getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return "EventValue[" + eventByte + ", actionId " + actionId + "]";
    }
}
