/*
 * Filled by Gson and read through getters, nested in RestKey and RestVehicle. Boxed fields stay
 * null when the JSON omits them. The primitive flags connectedToCharger, engineRunning and
 * malfunctionIndicatorLamp then read false, so for them an absent value and false cannot be told
 * apart.
 */
package com.callebex.sdk.api.dto.rest;

import com.callebex.sdk.service.object.DoorsState;

import org.joda.time.DateTime;

/**
 * The last known state of a vehicle, as the key server keeps it.
 */
public class RestVehicleSynthesis {
    private DoorsState doorsState;
    private Integer activeDtcNumber;
    private Float batteryVoltage;
    private boolean connectedToCharger;
    /**
     * Energy type and the fuel and odometer units stay raw integers; no mapping is done here.
     */
    private Integer energyType;
    private boolean engineRunning;
    private Integer fuelUnit;
    private Integer odometerUnit;
    /**
     * Mileage and energy each have their own capture date beside this overall one, so each value
     * can be dated on its own.
     */
    private DateTime lastCaptureDate;
    private boolean malfunctionIndicatorLamp;
    private Integer mileage;
    private DateTime lastMileageCaptureDate;
    private DateTime lastEnergyCaptureDate;
    private Integer energyLevel;
    /**
     * Both positions use RestGpsCoordinates, and either is null when absent.
     */
    private RestGpsCoordinates gpsCoordinates;
    private RestGpsCoordinates sdkGpsCoordinates;

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public Integer getActiveDtcNumber() {
        return activeDtcNumber;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public Integer getEnergyType() {
        return energyType;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public Integer getFuelUnit() {
        return fuelUnit;
    }

    public Integer getOdometerUnit() {
        return odometerUnit;
    }

    public DateTime getLastCaptureDate() {
        return lastCaptureDate;
    }

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
    }

    public Integer getMileage() {
        return mileage;
    }

    public DateTime getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public DateTime getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public Integer getEnergyLevel() {
        return energyLevel;
    }

    public RestGpsCoordinates getGpsCoordinates() {
        return gpsCoordinates;
    }

    public RestGpsCoordinates getSdkGpsCoordinates() {
        return sdkGpsCoordinates;
    }
}
