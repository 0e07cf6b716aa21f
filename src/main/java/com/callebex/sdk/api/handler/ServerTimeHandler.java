/*
 * Hands the server time of a successful response to onGetServerTime; unlike its sibling handlers,
 * it fixes the response type instead of taking it as a type parameter.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkServerTimeResponse;

public abstract class ServerTimeHandler extends ResponseHandler<SdkCommonResponse<SdkServerTimeResponse>> {

    @Override
    protected void onSuccess(SdkCommonResponse<SdkServerTimeResponse> response) {
        onGetServerTime(response.getData().getServerTime());
    }

    public abstract void onGetServerTime(Long serverTime);
}
