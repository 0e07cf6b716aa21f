/*
 * Reports a successful synthesis upload through onSynthesisSent; the response body is never read,
 * so its content does not matter here.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;

public abstract class SendSynthesisHandler<T extends SdkCommonResponse<SdkSendSynthesisResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onSynthesisSent();
    }

    public abstract void onSynthesisSent();
}
