/*
 * Answer of the time call; serverTime less the device clock gives AbstractApi.serverTimeOffset.
 */
package com.callebex.sdk.api.dto.response;

public class SdkServerTimeResponse {
    /**
     * Milliseconds since the epoch.
     */
    private Long serverTime;

    public Long getServerTime() {
        return serverTime;
    }
}
