package com.geotab.keyless;

/** Stand-in for the Geotab keyless SDK's error reasons given to the delegate. */
public enum Error {
    NOT_CONNECTED,
    INVALID_TOKEN
}
