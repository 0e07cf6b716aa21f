/*
 * Passes the key of a successful end answer to onKeyEnded; every failure goes instead to the
 * abstract onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class EndKeyHandler<T extends SdkCommonResponse<SdkEndKeyResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onKeyEnded(response.getData().getKey());
    }

    public abstract void onKeyEnded(RestKey key);
}
