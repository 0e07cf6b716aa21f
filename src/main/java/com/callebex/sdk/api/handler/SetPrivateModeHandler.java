/*
 * Passes the RestKey from the data of a successful set-private-mode response to onSetPrivateMode,
 * leaving what to do with that key to the subclass.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkSetPrivateModeResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

public abstract class SetPrivateModeHandler<T extends SdkCommonResponse<SdkSetPrivateModeResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onSetPrivateMode(response.getData().getKey());
    }

    public abstract void onSetPrivateMode(RestKey key);
}
