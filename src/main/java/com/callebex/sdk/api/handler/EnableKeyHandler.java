/*
 * Passes the key of a successful enable answer to onKeyEnabled; every failure goes instead to the
 * abstract onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class EnableKeyHandler<T extends SdkCommonResponse<SdkEnableKeyResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onKeyEnabled(response.getData().getKey());
    }

    public abstract void onKeyEnabled(RestKey key);
}
