/*
 * Stored vehicle a Key refers to, with its VIN, server ids, plate, model, brand, enabled flag and
 * a link to its LastVehicleSynthesis row. ApiKeyService saves the linked last state, then the
 * vehicle, then the key. LastVehicleSynthesisService creates the link on the first reading when it
 * is null.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;

public class Vehicle extends Model {
    private String vin;
    private Long otaId;
    private String otaExtId;
    private String plate;
    private String model;
    private String brand;
    private boolean enabled;
    /**
     * Null until a first reading is stored; whenever both are saved together it is saved before
     * this vehicle, so the link refers to a stored row.
     */
    private LastVehicleSynthesis lastVehicleSynthesis;

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getOtaExtId() {
        return otaExtId;
    }

    public void setOtaExtId(String otaExtId) {
        this.otaExtId = otaExtId;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LastVehicleSynthesis getLastVehicleSynthesis() {
        return lastVehicleSynthesis;
    }

    public void setLastVehicleSynthesis(LastVehicleSynthesis lastVehicleSynthesis) {
        this.lastVehicleSynthesis = lastVehicleSynthesis;
    }
}
