package com.callebex.sdk.database.service;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * The SDK's log entries until the key server has them.
 */
public class LogActionService {

    public void createNewLog(String input, Long keyId, String sender, String notes, String method, String output, boolean success) {
        new LogAction(input, keyId, sender, notes, method, output, success).save();
    }

    /**
     * @return the entries not sent yet
     */
    public List<LogAction> getPendingLog() {
        return new Select().from(LogAction.class).where("syncState = ?", SyncState.NEW).orderBy("Id").execute();
    }

    public void changeLogSyncState(List<LogAction> logActions, SyncState syncState) {
        for (LogAction logAction : logActions) {
            logAction.setSyncState(syncState);
            logAction.save();
        }
    }

    /**
     * Deletes the entries that have been sent (no longer NEW).
     */
    public void deleteAllSynchronized() {
        new Delete().from(LogAction.class).where("syncState != ?", SyncState.NEW).execute();
    }

    public List<LogAction> getAll() {
        return new Select().from(LogAction.class).orderBy("Id").execute();
    }
}
