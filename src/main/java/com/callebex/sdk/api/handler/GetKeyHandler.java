/*
 * Passes the key of a successful lookup answer to onGetKey; every failure goes instead to the
 * abstract onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class GetKeyHandler<T extends SdkCommonResponse<SdkGetKeyResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onGetKey(response.getData().getKey());
    }

    public abstract void onGetKey(RestKey key);
}
