/*
 * Turns a successful RTC time answer into an onRtcTime call carrying its time-sync data. When the
 * handler was built not to accept empty time, a missing or empty value instead becomes an
 * UNKNOWN_ERROR failure with HTTP OK status.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

public abstract class RtcTimeHandler<T extends SdkCommonResponse<SdkRtcTimeResponse>> extends ResponseHandler<T> {
    private final boolean acceptEmptyTime;

    /**
     * @param acceptEmptyTime false to fail (UNKNOWN_ERROR) on an answer without time data
     */
    public RtcTimeHandler(boolean acceptEmptyTime) {
        this.acceptEmptyTime = acceptEmptyTime;
    }

    @Override
    protected void onSuccess(T response) {
        // A missing data object is treated like missing time data, so both cases reach the same
        // check below.
        String timeSyncData = response.getData() == null ? null : response.getData().getTimeSyncData();
        if (!acceptEmptyTime && (timeSyncData == null || timeSyncData.isEmpty())) {
            onFailure(HttpStatus.HTTP_OK, ApiCode.UNKNOWN_ERROR);
        } else {
            onRtcTime(timeSyncData);
        }
    }

    public abstract void onRtcTime(String timeSyncData);
}
