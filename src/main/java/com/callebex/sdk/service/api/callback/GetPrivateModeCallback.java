/*
 * Receives the OtaPrivateMode on success; failures come through the inherited onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaPrivateMode;

public interface GetPrivateModeCallback extends ApiErrorCallback {
    void onGetPrivateMode(OtaPrivateMode otaPrivateMode);
}
