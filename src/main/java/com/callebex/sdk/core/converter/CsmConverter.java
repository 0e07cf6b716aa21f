/*
 * Translates the vehicle's event byte and synthesis records into the SDK's response types.
 * getOtaOperation and getOtaState read the event byte, preferring its basic operation or status
 * over the extended one and throwing when neither is set. doorsStateConverter and
 * eventByteConverter build on both, and getBleError maps the resulting state to a BLE error. The
 * synthesisConverter overloads and vehicleSynthesisConverter move raw synthesis data between the
 * parsed Synthesis and the stored VehicleSynthesis, and GPS fields are carried only together with
 * their capture date. All methods are static and keep no state.
 */
package com.callebex.sdk.core.converter;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.response.OtaEvent;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

public class CsmConverter {


    /**
     * A successful lock or unlock event decides the door state. With no event, or any other event,
     * the state comes from the synthesis lock flag, and is UNKNOWN without a synthesis.
     */
    public static DoorsState doorsStateConverter(Synthesis synthesis, EventByte eb) {

        // Without an event the stored lock flag is the only source, so a null synthesis skips this
        // branch and gets UNKNOWN from the next one.
        if (eb == null && synthesis != null) {
            return synthesis.isDoorsLocked() ? DoorsState.LOCKED : DoorsState.ALL_UNLOCKED;
        } else if (eb == null) {
            return DoorsState.UNKNOWN;
        }

        // Both lookups throw IllegalArgumentException when the event byte has neither its basic
        // nor its extended field set. A malformed event therefore fails here instead of falling
        // back to the synthesis; the operation is read first.
        OtaOperation otaOperation = getOtaOperation(eb);
        OtaState otaState = getOtaState(eb);

        // Only a successful state counts: for example, a LOCK operation with INVALID_KEY status
        // falls through to the synthesis flag below.
        if (otaState == OtaState.OK) {
            switch (otaOperation) {
                case LOCK_DOORS:
                    return DoorsState.LOCKED;
                case UNLOCK_DOORS:
                    return DoorsState.ALL_UNLOCKED;
                default:
                    break;
            }
        }

        // Reached for non-OK states and for OK events that are neither lock nor unlock, such as
        // ENGINE_START.
        return synthesis == null ? DoorsState.UNKNOWN : synthesis.isDoorsLocked() ? DoorsState.LOCKED : DoorsState.ALL_UNLOCKED;

    }

    static public VehicleSynthesis synthesisConverter(Synthesis synthesis) {
        VehicleSynthesis vehicleSynthesis = new VehicleSynthesis();
        // A null synthesis yields null; otherwise the result carries only the raw synthesis, with
        // no GPS data.
        if (synthesis == null) {
            return null;
        }
        vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
        return vehicleSynthesis;
    }


    static public VehicleSynthesis synthesisConverter(Synthesis synthesis, GpsPosition gpsPosition) {
        VehicleSynthesis vehicleSynthesis = new VehicleSynthesis();
        // Unlike the one-argument overload, this never returns null. A null synthesis leaves the
        // raw synthesis unset, and vehicleSynthesisConverter and OtaConverter.vehicleDataConverter
        // later turn such a record into null.
        if (synthesis != null) {
            vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
        }
        // Date, longitude and latitude are set together only when a capture date exists, so a
        // position without a date is dropped rather than stored undated.
        if (gpsPosition != null && gpsPosition.getCaptureDate() != null) {
            vehicleSynthesis.setGpsCaptureDate(gpsPosition.getCaptureDate().toDate());
            vehicleSynthesis.setGpsLongitude(gpsPosition.getLongitude());
            vehicleSynthesis.setGpsLatitude(gpsPosition.getLatitude());
        }
        return vehicleSynthesis;
    }


    static public Synthesis vehicleSynthesisConverter(VehicleSynthesis vehicleSynthesis) {
        // getSynthesis is reached only when raw data is present; a record built from a null
        // synthesis yields null here.
        if (vehicleSynthesis == null || vehicleSynthesis.getRawSynthesis() == null) {
            return null;
        }
        return vehicleSynthesis.getSynthesis();
    }

    static public OtaEvent eventByteConverter(EventByte eventByte) {
        OtaEvent otaEvent = new OtaEvent();
        // Null maps to null; otherwise both lookups run and can throw IllegalArgumentException for
        // a malformed event byte.
        if (eventByte == null) {
            return null;
        }
        otaEvent.setOtaOperation(getOtaOperation(eventByte));
        otaEvent.setOtaState(getOtaState(eventByte));
        return otaEvent;
    }


    public static OtaState getOtaState(EventByte eventByte) {
        EventByte.Status status;
        EventByte.StatusExtended statusExtended;

        // When the basic status is set it wins, and the extended status is not read. A null event
        // byte fails with NullPointerException at this call.
        if (eventByte.getStatus() != null) {
            status = eventByte.getStatus();
            switch (status) {
                case OK:
                    return OtaState.OK;
                case INVALID_KEY:
                    return OtaState.INVALID;
                case REVOKED_KEY:
                    return OtaState.REVOKED;
                case NOT_AVAILABLE:
                    return OtaState.UNAVAILABLE;
                case OPERATION_DONE:
                    return OtaState.COMPLETED;
                case DEVICE_OUT_OFF_RANGE:
                    return OtaState.OUT_OF_RANGE;

                // Basic values without a mapping are logged at debug level and reported as UNKNOWN
                // instead of failing.
                default:
                    OtaLogger.log(Log.DEBUG, "CsmConverter", "EventByte not handled : " + eventByte.toString());
                    return OtaState.UNKNOWN;
            }

        } else if (eventByte.getStatusExtended() != null) {


            statusExtended = eventByte.getStatusExtended();
            switch (statusExtended) {

                case OK:
                    return OtaState.OK;
                case NO_STATUS:
                    return OtaState.UNKNOWN;
                // The extended set is finer than OtaState: NO_KEY and INVALID_KEY both become
                // INVALID, and BAD_COUNTER becomes INVALIDATED_TOKEN, which getBleError turns into
                // KEY_INVALIDATED.
                case NO_KEY:
                    return OtaState.INVALID;
                case INVALID_KEY:
                    return OtaState.INVALID;
                case REVOKED:
                    return OtaState.REVOKED;
                case NOT_AVAILABLE:
                    return OtaState.UNAVAILABLE;
                case OPERATION_DONE:
                    return OtaState.COMPLETED;
                case OUT_OF_RANGE:
                    return OtaState.OUT_OF_RANGE;
                case TOO_EARLY:
                    return OtaState.TOO_EARLY;
                case TOO_LATE:
                    return OtaState.TOO_LATE;
                case BAD_COUNTER:
                    return OtaState.INVALIDATED_TOKEN;
                case INCORRECT_MILEAGE:
                    return OtaState.INCORRECT_MILEAGE;
                case NO_TIME_SET:
                    return OtaState.NO_TIME_SET;
                case BAD_VIN:
                    return OtaState.BAD_VIN;
                case GRACE_PERIOD:
                    return OtaState.GRACE_PERIOD;
                case INTERNAL_ERROR:
                    return OtaState.INTERNAL_ERROR;
                case TOKENS_NOT_MATCHING:
                    return OtaState.TOKENS_NOT_MATCHING;
                default:
                    OtaLogger.log(Log.DEBUG, "CsmConverter", "EventByte not handled : " + eventByte.toString());
                    return OtaState.UNKNOWN;
            }
        } else {
            // An event byte with neither status form is rejected, and callers such as
            // doorsStateConverter receive the exception.
            throw new IllegalArgumentException("EventByte not correctly formatted");
        }

    }

    public static OtaOperation getOtaOperation(EventByte eventByte) {

        EventByte.Operation operation;
        EventByte.OperationExtended operationExtended;
        // Same precedence as getOtaState: the extended operation is read only when the basic one
        // is absent.
        if (eventByte.getOperation() != null) {
            operation = eventByte.getOperation();
            switch (operation) {
                case LOCK:
                    return OtaOperation.LOCK_DOORS;
                case UNLOCK:
                    return OtaOperation.UNLOCK_DOORS;
                case ENGINE_READY:
                    return OtaOperation.ENABLE_ENGINE;
                case ENGINE_STARTED:
                    return OtaOperation.ENGINE_START;
                case ENGINE_STOPED:
                    return OtaOperation.ENGINE_STOP;
                // Unmapped operations return UNKNOWN without the debug log that getOtaState
                // writes.
                default:
                    return OtaOperation.UNKNOWN;
            }
        } else if (eventByte.getOperationExtended() != null) {
            operationExtended = eventByte.getOperationExtended();
            switch (operationExtended) {

                case LOCK:
                    return OtaOperation.LOCK_DOORS;
                case UNLOCK:
                    return OtaOperation.UNLOCK_DOORS;
                case ENGINE_READY:
                    return OtaOperation.ENABLE_ENGINE;
                case ENGINE_STARTED:
                    return OtaOperation.ENGINE_START;
                case ENGINE_STOPED:
                    return OtaOperation.ENGINE_STOP;
                // The six unnamed actions exist only in the extended form and pass through under
                // the same names.
                case UNNAMED_ACTION_ONE:
                    return OtaOperation.UNNAMED_ACTION_ONE;
                case UNNAMED_ACTION_TWO:
                    return OtaOperation.UNNAMED_ACTION_TWO;
                case UNNAMED_ACTION_THREE:
                    return OtaOperation.UNNAMED_ACTION_THREE;
                case UNNAMED_ACTION_FOUR:
                    return OtaOperation.UNNAMED_ACTION_FOUR;
                case UNNAMED_ACTION_FIVE:
                    return OtaOperation.UNNAMED_ACTION_FIVE;
                case UNNAMED_ACTION_SIX:
                    return OtaOperation.UNNAMED_ACTION_SIX;
                default:
                    return OtaOperation.UNKNOWN;
            }
        } else {
            throw new IllegalArgumentException("EventByte not correctly formatted");
        }

    }

    public static BleError getBleError(OtaState otaState) {
        switch (otaState) {
            // OK and COMPLETED are not failures, yet they map to BleError.UNKNOWN like an unknown
            // state, so the result alone does not tell success from an unknown error.
            case OK:
                return BleError.UNKNOWN;
            case INVALID:
                return BleError.KEY_INVALID;
            case COMPLETED:
                return BleError.UNKNOWN;
            // getOtaState never yields NOT_COMPLETED, so this mapping to TIME_OUT_ACTION is not
            // reached through it.
            case NOT_COMPLETED:
                return BleError.TIME_OUT_ACTION;
            case UNAVAILABLE:
                return BleError.UNAVAILABLE_FEATURE;
            case REVOKED:
                return BleError.KEY_DEPRECATED;
            case INVALIDATED_TOKEN:
                return BleError.KEY_INVALIDATED;
            case OUT_OF_RANGE:
                return BleError.OUT_OF_RANGE;
            case TOO_EARLY:
                return BleError.KEY_TOO_EARLY;
            case TOO_LATE:
                return BleError.KEY_TOO_LATE;
            case INCORRECT_MILEAGE:
                return BleError.KEY_INCORRECT_MILEAGE;
            case NO_TIME_SET:
                return BleError.NO_TIME_SET;
            case GRACE_PERIOD:
                return BleError.GRACE_PERIOD;
            case BAD_VIN:
                return BleError.BAD_VIN;
            case INTERNAL_ERROR:
                return BleError.INTERNAL_ERROR;
            case TOKENS_NOT_MATCHING:
                return BleError.TOKENS_NOT_MATCHING;
            case UNKNOWN:
                return BleError.UNKNOWN;
            // A null state throws NullPointerException at the switch; other values without a case
            // are logged and reported as UNKNOWN.
            default:
                OtaLogger.log(Log.DEBUG, "CsmConverter", "getBleError not handled : " + otaState.toString());
                return BleError.UNKNOWN;
        }
    }


}
