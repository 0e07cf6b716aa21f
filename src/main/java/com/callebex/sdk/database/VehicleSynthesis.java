/*
 * Stored vehicle data reading tied to a Key: the raw synthesis text, whether it came over BLE,
 * vehicle and phone GPS data, the operation code and state it followed, the doors state and an
 * action id. VehicleSynthesisService saves and lists readings by Id and changes their syncState.
 * LastVehicleSynthesisService copies a reading into the vehicle's LastVehicleSynthesis.
 * getSynthesis decodes rawSynthesis lazily into the cached synthesis, and setRawSynthesis drops
 * that cache.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.service.object.DoorsState;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

import java.util.Date;

/**
 * One vehicle data reading, with the event it followed, kept until the key server has it (syncState).
 */
public class VehicleSynthesis extends Model {
    /**
     * Readings are selected and deleted through this key column; a reading with no key is skipped
     * by the pending upload query.
     */
    private Key key;
    private Vehicle vehicle;
    private String rawSynthesis;
    private boolean isBleCaptured;
    /**
     * When set, the updater copies the vehicle GPS latitude and longitude into the last state;
     * when null it leaves the old position.
     */
    private Date gpsCaptureDate;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Float gpsAccuracy;
    private Float phoneGpsAccuracy;
    private Date phoneGpsCaptureDate;
    /**
     * When phoneGpsCaptureDate is set, the updater calls doubleValue on both phone coordinates, so
     * such a reading needs them non-null.
     */
    private Float phoneGpsLatitude;
    private Float phoneGpsLongitude;
    private OtaOperation operationCode;
    private OtaState operationState;
    /**
     * Used as the last state's doors state in preference to the one derived from the synthesis.
     */
    private DoorsState doorsState;
    private Integer actionId;
    /**
     * NEW readings are the ones uploaded; the non-synchronized list takes every state except
     * SYNCHRONIZED.
     */
    private SyncState syncState;
    /**
     * Decoded from rawSynthesis once, so changes made to it are seen by every later reader.
     */
    private transient Synthesis synthesis;

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getRawSynthesis() {
        return rawSynthesis;
    }

    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
        // Drops the decoded cache so the next getSynthesis decodes the new text rather than
        // returning the old object.
        synthesis = null;
    }

    public Synthesis getSynthesis() {
        // Returns null while rawSynthesis is null; otherwise decodes once and hands out the same
        // object afterwards.
        if (synthesis == null && rawSynthesis != null) {
            synthesis = new Synthesis(rawSynthesis);
        }
        return synthesis;
    }

    public boolean isBleCaptured() {
        return isBleCaptured;
    }

    public void setIsBleCaptured(boolean isBleCaptured) {
        this.isBleCaptured = isBleCaptured;
    }

    public Date getGpsCaptureDate() {
        return gpsCaptureDate;
    }

    public void setGpsCaptureDate(Date gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    public Double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public Double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public Float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public Float getPhoneGpsAccuracy() {
        return phoneGpsAccuracy;
    }

    public void setPhoneGpsAccuracy(Float phoneGpsAccuracy) {
        this.phoneGpsAccuracy = phoneGpsAccuracy;
    }

    public Date getPhoneGpsCaptureDate() {
        return phoneGpsCaptureDate;
    }

    public void setPhoneGpsCaptureDate(Date phoneGpsCaptureDate) {
        this.phoneGpsCaptureDate = phoneGpsCaptureDate;
    }

    public Float getPhoneGpsLatitude() {
        return phoneGpsLatitude;
    }

    public void setPhoneGpsLatitude(Float phoneGpsLatitude) {
        this.phoneGpsLatitude = phoneGpsLatitude;
    }

    public Float getPhoneGpsLongitude() {
        return phoneGpsLongitude;
    }

    public void setPhoneGpsLongitude(Float phoneGpsLongitude) {
        this.phoneGpsLongitude = phoneGpsLongitude;
    }

    public OtaOperation getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(OtaOperation operationCode) {
        this.operationCode = operationCode;
    }

    public OtaState getOperationState() {
        return operationState;
    }

    public void setOperationState(OtaState operationState) {
        this.operationState = operationState;
    }

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public Integer getActionId() {
        return actionId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }
}
