/*
 * Reports a successful log upload through onLogSent, with no data, since the log answer carries
 * none.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkLogResponse;

public abstract class LogHandler<T extends SdkCommonResponse<SdkLogResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onLogSent();
    }

    public abstract void onLogSent();
}
