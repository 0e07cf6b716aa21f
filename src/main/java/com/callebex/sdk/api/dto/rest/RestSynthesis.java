/*
 * Built through setters and written by Gson into the vehicleSynthesisList of
 * SdkSendSynthesisRequest or SdkKeyRequest. Fields left null are omitted; isBleCaptured, a
 * primitive, is always sent and reads false unless set.
 */
package com.callebex.sdk.api.dto.rest;

import org.joda.time.DateTime;

/**
 * A stored synthesis as it is sent to the key server.
 */
public class RestSynthesis {
    private Integer eventRollingId;
    /**
     * The vehicle's position is kept as Double and dated by gpsCaptureDate; DateTime values go
     * through DateTimeSerializer.
     */
    private DateTime gpsCaptureDate;
    private Double gpsLatitude;
    private Double gpsLongitude;
    /**
     * The phone's position, unlike the vehicle's, is Float, so only about seven significant digits
     * survive: a latitude of 48.8566123 is stored as about 48.85661.
     */
    private Float phoneGpsAccuracy;
    private Float phoneGpsLongitude;
    private Float phoneGpsLatitude;
    private DateTime phoneGpsCaptureDate;
    /**
     * Gson names the JSON field after this field, "isBleCaptured", not after the setter.
     */
    private boolean isBleCaptured;
    private String action;
    private String result;
    private String operationCode;
    private String operationState;
    /**
     * Strings such as action, result and rawSynthesis are sent exactly as set.
     */
    private String rawSynthesis;

    public void setEventRollingId(Integer eventRollingId) {
        this.eventRollingId = eventRollingId;
    }

    public void setGpsCaptureDate(DateTime gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setPhoneGpsAccuracy(Float phoneGpsAccuracy) {
        this.phoneGpsAccuracy = phoneGpsAccuracy;
    }

    public void setPhoneGpsLongitude(Float phoneGpsLongitude) {
        this.phoneGpsLongitude = phoneGpsLongitude;
    }

    public void setPhoneGpsLatitude(Float phoneGpsLatitude) {
        this.phoneGpsLatitude = phoneGpsLatitude;
    }

    public void setPhoneGpsCaptureDate(DateTime phoneGpsCaptureDate) {
        this.phoneGpsCaptureDate = phoneGpsCaptureDate;
    }

    public void setIsBleCaptured(boolean isBleCaptured) {
        this.isBleCaptured = isBleCaptured;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public void setOperationState(String operationState) {
        this.operationState = operationState;
    }

    public void setRawSynthesis(String rawSynthesis) {
        this.rawSynthesis = rawSynthesis;
    }
}
