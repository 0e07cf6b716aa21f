/*
 * Stored log entry for one SDK call: the call's inputs, method, result, success flag, key id,
 * sender and notes, with a date and a sync state. LogActionService creates entries through the
 * full constructor and reads back those still NEW for upload. It then moves them to another state
 * with setSyncState and later deletes every entry no longer NEW.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.callebex.sdk.service.object.SyncState;

import java.util.Date;

/**
 * One call of the SDK, kept until the key server has it (syncState).
 */
public class LogAction extends Model {
    private Date date;
    private String inputParams;
    private String method;
    private String result;
    private Boolean success;
    private Long keyId;
    private String sender;
    private String notes;
    private SyncState syncState;

    /**
     * Leaves every field null, syncState included.
     */
    public LogAction() {
    }

    /**
     * A new entry, dated now and not yet sent.
     */
    public LogAction(String inputParams, Long keyId, String sender, String notes, String method, String result, boolean success) {
        this.date = new Date();
        this.inputParams = inputParams;
        this.keyId = keyId;
        this.sender = sender;
        this.notes = notes;
        this.method = method;
        this.result = result;
        this.success = success;
        // Starting as NEW is what makes getPendingLog pick the entry up.
        this.syncState = SyncState.NEW;
    }

    public Date getDate() {
        return date;
    }

    public String getInputParams() {
        return inputParams;
    }

    public String getMethod() {
        return method;
    }

    public String getResult() {
        return result;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getKeyId() {
        return keyId;
    }

    public String getSender() {
        return sender;
    }

    public String getNotes() {
        return notes;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }
}
