package com.callebex.sdk.core.tool;

import android.util.Log;

/**
 * The SDK's log. Debug mode is on when the tag "CalleBexSdk" is loggable at DEBUG level
 * (adb shell setprop log.tag.CalleBexSdk DEBUG).
 */
public class OtaLogger {
    private static final String DEBUG_TAG = "CalleBexSdk";

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    public static boolean isInDebugMode() {
        return Log.isLoggable(DEBUG_TAG, Log.DEBUG);
    }
}
