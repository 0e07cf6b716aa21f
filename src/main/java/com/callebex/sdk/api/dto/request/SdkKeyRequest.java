/*
 * Copies an OtaKeyRequest's values into final fields at construction, so later changes to that
 * request are not seen. Gson serializes the fields by name as the body, and CalleBexApi's default
 * methods read getOtaId or getKeyId for the path.
 */
package com.callebex.sdk.api.dto.request;

import com.callebex.sdk.api.dto.rest.RestSynthesis;
import com.callebex.sdk.service.object.request.OtaKeyRequest;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The body of the key calls: the fields of the OtaKeyRequest (its extId as otaExtId), and for the end of a key
 * the syntheses not yet sent.
 */
public class SdkKeyRequest {
    private final Long otaId;
    private final String otaExtId;
    /**
     * Path id for the private mode calls, where the other key calls use otaId.
     */
    private final Long keyId;
    private final Long vehicleId;
    private final String vehicleExtId;
    private final DateTime beginDate;
    private final DateTime endDate;
    /**
     * Boxed like the other flags, so an unset value is omitted rather than sent as false.
     */
    private final Boolean enableNow;
    private final String security;
    private final Integer tokenNbr;
    private final Boolean singleShotSecurity;
    private final Boolean privateMode;
    /**
     * The only field set after construction; while null, Gson leaves it out of the body.
     */
    private List<RestSynthesis> vehicleSynthesisList;

    public SdkKeyRequest(OtaKeyRequest request) {
        otaId = request.getOtaId();
        otaExtId = request.getExtId();
        keyId = request.getKeyId();
        vehicleId = request.getVehicleId();
        vehicleExtId = request.getVehicleExtId();
        beginDate = request.getBeginDate();
        endDate = request.getEndDate();
        enableNow = request.isEnableNow();
        security = request.getSecurity();
        tokenNbr = request.getTokenNbr();
        singleShotSecurity = request.isSingleShotSecurity();
        privateMode = request.getPrivateMode();
    }

    public Long getOtaId() {
        return otaId;
    }

    public String getOtaExtId() {
        return otaExtId;
    }

    public Long getKeyId() {
        return keyId;
    }

    public void setVehicleSynthesisList(List<RestSynthesis> vehicleSynthesisList) {
        this.vehicleSynthesisList = vehicleSynthesisList;
    }
}
