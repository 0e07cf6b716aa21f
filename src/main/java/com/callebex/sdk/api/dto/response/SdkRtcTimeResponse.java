package com.callebex.sdk.api.dto.response;

public class SdkRtcTimeResponse {
    /**
     * The secure time for the vehicle module, in hex.
     */
    private String timeSyncData;

    public String getTimeSyncData() {
        return timeSyncData;
    }
}
