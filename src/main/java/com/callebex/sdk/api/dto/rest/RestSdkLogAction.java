/*
 * Built through setters and written by Gson into SdkLogRequest's actions list. Null fields are
 * left out, while success, a primitive, is always written and is false unless set.
 */
package com.callebex.sdk.api.dto.rest;

import org.joda.time.DateTime;

/**
 * A log entry as it is sent to the key server.
 */
public class RestSdkLogAction {
    /**
     * Written through DateTimeSerializer, the adapter AbstractApi registers for DateTime.
     */
    private DateTime datetime;
    private String inputParams;
    private String method;
    private String result;
    private boolean success;
    /**
     * Left out of the JSON while null.
     */
    private Long keyId;
    private String sender;
    private String notes;
    private Long logId;

    public void setDatetime(DateTime datetime) {
        this.datetime = datetime;
    }

    public void setInputParams(String inputParams) {
        this.inputParams = inputParams;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setKeyId(Long keyId) {
        this.keyId = keyId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }
}
