package com.callebex.sdk.service.object;

/**
 * Upload state of a stored synthesis or log: NEW, being sent, or accepted by the server.
 */
public enum SyncState {
    NEW,
    SYNC_IN_PROGRESS,
    SYNCHRONIZED
}
