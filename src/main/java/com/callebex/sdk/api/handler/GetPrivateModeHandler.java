/*
 * Passes the whole private mode answer, value and editable flag, to onGetPrivateMode; failures
 * reach the onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;

public abstract class GetPrivateModeHandler<T extends SdkCommonResponse<SdkGetPrivateModeResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onGetPrivateMode(response.getData());
    }

    public abstract void onGetPrivateMode(SdkGetPrivateModeResponse response);
}
