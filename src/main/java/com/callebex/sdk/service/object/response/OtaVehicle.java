/*
 * Serializable vehicle record, filled only through setters, with its last known state nested as an
 * OtaLastVehicleData.
 */
package com.callebex.sdk.service.object.response;

import java.io.Serializable;

/**
 * A vehicle as the service returns it.
 */
public class OtaVehicle implements Serializable {
    private String vin;
    private String otaExtId;
    /**
     * Boxed, so it stays null until setOtaId is called.
     */
    private Long otaId;
    private String plate;
    private String model;
    private String brand;
    /**
     * Primitive, so it reads false until setEnabled is called.
     */
    private boolean enabled;
    /**
     * Must stay Serializable for OtaVehicle to serialize; OtaLastVehicleData implements
     * Serializable.
     */
    private OtaLastVehicleData lastVehicleData;

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setOtaExtId(String otaExtId) {
        this.otaExtId = otaExtId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLastVehicleData(OtaLastVehicleData lastVehicleData) {
        this.lastVehicleData = lastVehicleData;
    }
}
