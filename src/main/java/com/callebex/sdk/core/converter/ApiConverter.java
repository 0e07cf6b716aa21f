/*
 * Turns locally stored vehicle synthesis records and log action records into REST DTOs. The
 * single-record converters return an empty DTO for null input. The list converters return null for
 * a null or empty list and otherwise convert each element in order. Each synthesis operation is
 * written in two forms: its enum name in action/result, and a coarse category with an outcome word
 * from the two private helpers.
 */
package com.callebex.sdk.core.converter;

import com.callebex.sdk.api.dto.rest.RestSdkLogAction;
import com.callebex.sdk.api.dto.rest.RestSynthesis;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ApiConverter {


    public static RestSynthesis synthesisConverter(VehicleSynthesis synthesis) {

        if(synthesis==null)
            return new RestSynthesis();

        RestSynthesis restSynthesis = new RestSynthesis();
        restSynthesis.setEventRollingId(synthesis.getActionId());

        // Vehicle GPS fields are copied only when a capture date exists; without a date the
        // coordinates stay at the DTO's defaults, even if stored.
        if(synthesis.getGpsCaptureDate() != null) {
            restSynthesis.setGpsCaptureDate(new DateTime(synthesis.getGpsCaptureDate()));
            restSynthesis.setGpsLatitude(synthesis.getGpsLatitude());
            restSynthesis.setGpsLongitude(synthesis.getGpsLongitude());
        }

        // The phone GPS group follows the same rule, keyed on its own capture date.
        if(synthesis.getPhoneGpsCaptureDate() != null) {
            restSynthesis.setPhoneGpsAccuracy(synthesis.getPhoneGpsAccuracy());
            restSynthesis.setPhoneGpsLongitude(synthesis.getPhoneGpsLongitude());
            restSynthesis.setPhoneGpsLatitude(synthesis.getPhoneGpsLatitude());
            restSynthesis.setPhoneGpsCaptureDate(new DateTime(synthesis.getPhoneGpsCaptureDate()));
        }

        restSynthesis.setIsBleCaptured(synthesis.isBleCaptured());
        // A null code or state is written as UNKNOWN's text, so action and result are never null.
        restSynthesis.setAction((synthesis.getOperationCode() != null ? synthesis.getOperationCode() : OtaOperation
                        .UNKNOWN).toString()
        );
        restSynthesis.setResult((synthesis.getOperationState() != null ? synthesis.getOperationState() : OtaState
                .UNKNOWN).toString()
        );

        // Worked example: ENGINE_START with state OK gives operationCode "ENGINE" and
        // operationState "START". The same operation with any other state gives "ENGINE" and null.
        restSynthesis.setOperationCode(convertOperationCode(synthesis.getOperationCode()));
        restSynthesis.setOperationState(convertOperationState(synthesis.getOperationCode(), synthesis
                .getOperationState()));
        restSynthesis.setRawSynthesis(synthesis.getRawSynthesis());

        return restSynthesis;
    }

    public static List<RestSynthesis> synthesisListConverter(List<VehicleSynthesis> synthesisList) {

        // Empty input yields null, not an empty list, so callers must check for null.
        if(synthesisList == null || synthesisList.isEmpty())
            return null;

        List<RestSynthesis> data = new ArrayList<>();
        // A null element becomes an empty RestSynthesis, so the output keeps one entry per input
        // item.
        for(VehicleSynthesis item : synthesisList)
            data.add(synthesisConverter(item));
        return data;
    }

    private static String convertOperationCode(OtaOperation operation) {
        if (operation == null) return null;

        switch(operation) {
            case UNLOCK_DOORS:
            case LOCK_DOORS:
                return "DOORS";
            case ENGINE_START:
            case ENGINE_STOP:
                return "ENGINE";
            // Every other operation, UNKNOWN included, has no category and maps to null.
            default:
                return null;
        }
    }
    private static String convertOperationState(OtaOperation operation, OtaState state) {
        if (operation == null) return null;
        if (state == null) return null;

        // Door operations accept OK or GRACE_PERIOD as success, but engine operations require
        // exactly OK. Any unmatched pair falls through to null.
        switch(operation) {
            case UNLOCK_DOORS:
                if(state == OtaState.OK || state == OtaState.GRACE_PERIOD) return "OPEN";
                break;
            case LOCK_DOORS:
                if(state == OtaState.OK || state == OtaState.GRACE_PERIOD) return "CLOSE";
                break;
            case ENGINE_START:
                if(state == OtaState.OK) return "START";
                break;
            case ENGINE_STOP:
                if(state == OtaState.OK) return "STOP";
                break;
        }

        return null;
    }

    public static List<RestSdkLogAction> logActionListConverter(List<LogAction> data) {

        if(data == null || data.isEmpty())
            return null;

        List<RestSdkLogAction> logActions = new ArrayList<>();
        for(LogAction action : data)
            logActions.add(logActionConverter(action));
        return logActions;
    }

    public static RestSdkLogAction logActionConverter(LogAction action) {

        if(action==null)
            return new RestSdkLogAction();

        RestSdkLogAction restAction = new RestSdkLogAction();
        restAction.setDatetime(new DateTime(action.getDate()));
        restAction.setInputParams(action.getInputParams());
        restAction.setMethod(action.getMethod());
        restAction.setResult(action.getResult());
        // A null success flag is reported as false, which also avoids unboxing a null Boolean.
        restAction.setSuccess(action.getSuccess() == null ? false : action.getSuccess());
        restAction.setKeyId(action.getKeyId());
        restAction.setSender(action.getSender());
        restAction.setNotes(action.getNotes());
        // The local record id is sent as logId.
        restAction.setLogId(action.getId());

        return restAction;
    }
}
