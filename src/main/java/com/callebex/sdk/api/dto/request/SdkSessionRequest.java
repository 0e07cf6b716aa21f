/*
 * Body of the session call: the device token is copied from an OtaSessionRequest at construction
 * and a locale is added later; an unset locale is left out of the JSON.
 */
package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.service.object.request.OtaSessionRequest;

public class SdkSessionRequest {
    private final String deviceToken;
    private String locale;

    public SdkSessionRequest(OtaSessionRequest request) {
        deviceToken = request.getDeviceToken();
    }

    /**
     * @param locale the device's two-letter language
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }
}
