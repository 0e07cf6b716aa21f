/*
 * Serializable bean with the last known vehicle state, nested in OtaVehicle and handed to
 * BleVehicleDataCallback. Values are written one at a time through setters. From outside, only the
 * capture dates, the mileage and the energy level can be read back. Boxed fields stay null until
 * they are set, so null means "never reported" rather than zero.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.service.object.DoorsState;

import java.io.Serializable;
import java.util.Date;

/**
 * The last known state of a vehicle, each group of values with its capture date.
 */
public class OtaLastVehicleData implements Serializable {
    /**
     * Every field type is Serializable (enum, boxed numbers, Date), which OtaVehicle needs because
     * it is Serializable and holds this object; any new field must keep that true.
     */
    private DoorsState doorsState;
    private Integer activeDtcNumber;
    private Float batteryVoltage;
    /**
     * Primitive flags, like engineRunning and malfunctionIndicatorLamp below, read false both when
     * reported false and when never set, unlike the nullable boxed values.
     */
    private boolean connectedToCharger;
    /**
     * The type and unit codes are stored exactly as given; nothing in this class maps them to
     * units.
     */
    private Integer energyType;
    private boolean engineRunning;
    private Integer fuelUnit;
    private Integer odometerUnit;
    /**
     * Date of the general values; mileage, energy and both GPS positions carry their own capture
     * dates further down.
     */
    private Date lastCaptureDate;
    private boolean malfunctionIndicatorLamp;
    /**
     * Readable together with its own capture date, so a caller can judge how old the mileage is.
     */
    private Integer mileage;
    private Date lastMileageCaptureDate;
    /**
     * Readable together with lastEnergyCaptureDate, in the same way as the mileage.
     */
    private Integer energyLevel;
    private Date lastEnergyCaptureDate;
    private Date lastGpsCaptureDate;
    /**
     * This position is dated by lastGpsCaptureDate and kept apart from the sdkGps position, which
     * has its own date and accuracy.
     */
    private Double gpsLatitude;
    private Double gpsLongitude;
    /**
     * Second position group: its date is readable, but its accuracy and coordinates can only be
     * set.
     */
    private Date sdkGpsCaptureDate;
    private Float sdkGpsAccuracy;
    private Double sdkGpsLatitude;
    private Double sdkGpsLongitude;

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public void setActiveDtcNumber(Integer activeDtcNumber) {
        this.activeDtcNumber = activeDtcNumber;
    }

    public void setBatteryVoltage(Float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setConnectedToCharger(boolean connectedToCharger) {
        this.connectedToCharger = connectedToCharger;
    }

    public void setEnergyType(Integer energyType) {
        this.energyType = energyType;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public void setFuelUnit(Integer fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public void setOdometerUnit(Integer odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public Date getLastCaptureDate() {
        return lastCaptureDate;
    }

    public void setLastCaptureDate(Date lastCaptureDate) {
        this.lastCaptureDate = lastCaptureDate;
    }

    public void setMalfunctionIndicatorLamp(boolean malfunctionIndicatorLamp) {
        this.malfunctionIndicatorLamp = malfunctionIndicatorLamp;
    }

    public Integer getMileage() {
        return mileage;
    }

    public void setMileage(Integer mileage) {
        this.mileage = mileage;
    }

    public Date getLastMileageCaptureDate() {
        return lastMileageCaptureDate;
    }

    public void setLastMileageCaptureDate(Date lastMileageCaptureDate) {
        this.lastMileageCaptureDate = lastMileageCaptureDate;
    }

    public Integer getEnergyLevel() {
        return energyLevel;
    }

    public void setEnergyLevel(Integer energyLevel) {
        this.energyLevel = energyLevel;
    }

    public Date getLastEnergyCaptureDate() {
        return lastEnergyCaptureDate;
    }

    public void setLastEnergyCaptureDate(Date lastEnergyCaptureDate) {
        this.lastEnergyCaptureDate = lastEnergyCaptureDate;
    }

    public Date getLastGpsCaptureDate() {
        return lastGpsCaptureDate;
    }

    public void setLastGpsCaptureDate(Date lastGpsCaptureDate) {
        this.lastGpsCaptureDate = lastGpsCaptureDate;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public Date getSdkGpsCaptureDate() {
        return sdkGpsCaptureDate;
    }

    public void setSdkGpsCaptureDate(Date sdkGpsCaptureDate) {
        this.sdkGpsCaptureDate = sdkGpsCaptureDate;
    }

    public void setSdkGpsAccuracy(Float sdkGpsAccuracy) {
        this.sdkGpsAccuracy = sdkGpsAccuracy;
    }

    public void setSdkGpsLatitude(Double sdkGpsLatitude) {
        this.sdkGpsLatitude = sdkGpsLatitude;
    }

    public void setSdkGpsLongitude(Double sdkGpsLongitude) {
        this.sdkGpsLongitude = sdkGpsLongitude;
    }
}
