/*
 * Body of the syntheses call, filled through setters; Gson writes otaKeyId and
 * vehicleSynthesisList under those names and omits either while it is null.
 */
package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.api.dto.rest.RestSynthesis;

import java.util.List;

public class SdkSendSynthesisRequest {
    private Long otaKeyId;
    private List<RestSynthesis> vehicleSynthesisList;

    public void setOtaKeyId(Long otaKeyId) {
        this.otaKeyId = otaKeyId;
    }

    public void setVehicleSynthesisList(List<RestSynthesis> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }
}
