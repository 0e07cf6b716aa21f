package com.geotab.keyless;

import android.util.Log;

/** Stand-in for the Geotab keyless SDK's logger that writes to Android's log. */
public class AndroidLogger {
    public void log(String message) {
        Log.d("KeylessClient", message);
    }
}
