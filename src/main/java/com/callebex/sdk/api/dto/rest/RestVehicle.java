/*
 * A vehicle as Gson reads it from the key server, nested in a key or listed by the vehicles call;
 * it has getters only.
 */
package com.callebex.sdk.api.dto.rest;

public class RestVehicle {
    private Long otaId;
    private String otaExtId;
    private String vin;
    private String plate;
    private String model;
    private String brand;
    /**
     * Primitive, so a vehicle whose JSON lacks it reads as not enabled.
     */
    private boolean enabled;
    private RestVehicleSynthesis vehicleSynthesis;

    public Long getOtaId() {
        return otaId;
    }

    public String getOtaExtId() {
        return otaExtId;
    }

    public String getVin() {
        return vin;
    }

    public String getPlate() {
        return plate;
    }

    public String getModel() {
        return model;
    }

    public String getBrand() {
        return brand;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RestVehicleSynthesis getVehicleSynthesis() {
        return vehicleSynthesis;
    }
}
