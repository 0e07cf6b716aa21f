/*
 * Door lock state of a reading: locked, all unlocked, or UNKNOWN.
 */
package com.callebex.sdk.service.object;

public enum DoorsState {
    LOCKED,
    ALL_UNLOCKED,
    UNKNOWN
}
