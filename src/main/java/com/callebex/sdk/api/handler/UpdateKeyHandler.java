/*
 * Passes the RestKey from the data of a successful key-update response to onKeyUpdated; the
 * subclass decides how to use the updated key.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkUpdateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class UpdateKeyHandler<T extends SdkCommonResponse<SdkUpdateKeyResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onKeyUpdated(response.getData().getKey());
    }

    public abstract void onKeyUpdated(RestKey key);
}
