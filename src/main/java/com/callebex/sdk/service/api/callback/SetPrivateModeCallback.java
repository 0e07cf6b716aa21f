/*
 * Receives the OtaKey returned after setting private mode, otherwise onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface SetPrivateModeCallback extends ApiErrorCallback {
    void onSetPrivateMode(OtaKey otaKey);
}
