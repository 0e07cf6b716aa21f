/*
 * Passes the key of a successful create answer to onKeyCreated; every failure goes instead to the
 * abstract onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class CreateKeyHandler<T extends SdkCommonResponse<SdkCreateKeyResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onKeyCreated(response.getData().getKey());
    }

    public abstract void onKeyCreated(RestKey key);
}
