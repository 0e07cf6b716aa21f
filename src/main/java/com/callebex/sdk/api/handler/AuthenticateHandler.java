/*
 * Unwraps a successful session answer and passes its JWT to onAuthenticate; ResponseHandler calls
 * onSuccess only for a 2xx answer with a body whose returnCode is success.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;

public abstract class AuthenticateHandler<T extends SdkCommonResponse<SdkAuthenticateResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onAuthenticate(response.getData().getJwt());
    }

    public abstract void onAuthenticate(String jwt);
}
