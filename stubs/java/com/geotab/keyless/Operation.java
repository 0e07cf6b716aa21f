package com.geotab.keyless;

/** Stand-in for the Geotab keyless SDK's operations, those the app sends. */
public enum Operation {
    LOCK,
    UNLOCK_ALL,
    IGNITION_INHIBIT,
    IGNITION_ENABLE
}
