/*
 * Result states of a vehicle operation, carried by OtaEvent, BleListener and
 * OtaVehicleData.operationState.
 */
package com.callebex.sdk.service.object.response;

public enum OtaState {
    OK,
    INVALID,
    REVOKED,
    UNAVAILABLE,
    COMPLETED,
    NOT_COMPLETED,
    OUT_OF_RANGE,
    TOO_EARLY,
    TOO_LATE,
    INVALIDATED_TOKEN,
    INCORRECT_MILEAGE,
    NO_TIME_SET,
    BAD_VIN,
    GRACE_PERIOD,
    INTERNAL_ERROR,
    TOKENS_NOT_MATCHING,
    UNKNOWN
}
