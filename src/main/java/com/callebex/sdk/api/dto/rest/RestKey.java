/*
 * Filled by Gson from the key server's JSON by field name, with dates through DateTimeSerializer
 * and nested objects as RestVehicle, RestVehicleSynthesis and RestVirtualKey. It offers getters
 * only, so outside Gson it is read and never filled.
 */
package com.callebex.sdk.api.dto.rest;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A key as the key server sends it.
 */
public class RestKey {
    private Long otaId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    private String keyArgs;
    private String keySensitiveArgs;
    /**
     * Boxed, so a key whose JSON has no privateMode gives null rather than false.
     */
    private Boolean privateMode;
    private RestVehicle vehicle;
    /**
     * Null when the answer carries no synthesis.
     */
    private RestVehicleSynthesis vehicleSynthesis;
    private RestVirtualKey virtualKey;
    private List<RestVirtualKey> virtualKeys;

    public Long getOtaId() {
        return otaId;
    }

    public String getExtId() {
        return extId;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public Boolean getPrivateMode() {
        return privateMode;
    }

    public RestVehicle getVehicle() {
        return vehicle;
    }

    public RestVehicleSynthesis getVehicleSynthesis() {
        return vehicleSynthesis;
    }

    public RestVirtualKey getVirtualKey() {
        return virtualKey;
    }

    public List<RestVirtualKey> getVirtualKeys() {
        return virtualKeys;
    }
}
