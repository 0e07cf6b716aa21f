/*
 * Passes the key of a successful tokens answer to onGetTokens; every failure goes instead to the
 * abstract onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class GetTokensHandler<T extends SdkCommonResponse<SdkGetTokensResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onGetTokens(response.getData().getKey());
    }

    public abstract void onGetTokens(RestKey key);
}
