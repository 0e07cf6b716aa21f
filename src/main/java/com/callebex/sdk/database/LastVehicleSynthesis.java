/*
 * Keeps the latest known state of one vehicle as a stored ActiveAndroid row that Vehicle points
 * to. LastVehicleSynthesisService.updateLastVehicleSynthesis fills it from a VehicleSynthesis
 * reading, saves it, then saves the vehicle with the link; ApiKeyService likewise saves it before
 * its vehicle. The vehicle values and the three capture dates are rewritten from every reading.
 * The vehicle GPS and phone GPS groups change only when the reading carries their capture date, so
 * a position can be older than lastCaptureDate. Every member is a plain field with its getter and
 * setter, and nothing here checks ranges or nulls.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.callebex.sdk.service.object.DoorsState;

import java.util.Date;

/**
 * The last known state of a vehicle, each group of values with its capture date.
 */
public class LastVehicleSynthesis extends Model {
    /**
     * Set from the reading's own doors state when it has one, else derived by CsmConverter from
     * the decoded synthesis.
     */
    private DoorsState doorsState;
    /**
     * Filled from the synthesis's active DTC error code.
     */
    private Integer activeDtcNumber;
    private Float batteryVoltage;
    /**
     * Filled from the synthesis's connected-to-loader flag; like the other primitive flags it
     * reads false on a row never filled.
     */
    private boolean connectedToCharger;
    private Integer energyType;
    private boolean engineRunning;
    private Integer fuelUnit;
    private Integer odometerUnit;
    /**
     * The updater gives this, lastMileageCaptureDate and lastEnergyCaptureDate the same synthesis
     * date on each update.
     */
    private Date lastCaptureDate;
    private boolean malfunctionIndicatorLamp;
    private Integer mileage;
    private Date lastMileageCaptureDate;
    private Integer energyLevel;
    private Date lastEnergyCaptureDate;
    /**
     * Changes, together with gpsLatitude and gpsLongitude, only when a reading has a GPS capture
     * date; a reading without one leaves the previous position in place.
     */
    private Date lastGpsCaptureDate;
    private Double gpsLatitude;
    private Double gpsLongitude;
    /**
     * The phone position group follows the same rule, keyed on the reading's phone GPS capture
     * date.
     */
    private Date phoneGpsCaptureDate;
    private Float phoneGpsAccuracy;
    /**
     * Double, while VehicleSynthesis holds the phone coordinates as Float; the updater widens them
     * with doubleValue, so 48.85f is stored as about 48.849998.
     */
    private Double phoneGpsLatitude;
    private Double phoneGpsLongitude;

    public DoorsState getDoorsState() {
        return doorsState;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public Integer getActiveDtcNumber() {
        return activeDtcNumber;
    }

    public void setActiveDtcNumber(Integer activeDtcNumber) {
        this.activeDtcNumber = activeDtcNumber;
    }

    public Float getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(Float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public boolean isConnectedToCharger() {
        return connectedToCharger;
    }

    public void setConnectedToCharger(boolean connectedToCharger) {
        this.connectedToCharger = connectedToCharger;
    }

    public Integer getEnergyType() {
        return energyType;
    }

    public void setEnergyType(Integer energyType) {
        this.energyType = energyType;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public Integer getFuelUnit() {
        return fuelUnit;
    }

    public void setFuelUnit(Integer fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public Integer getOdometerUnit() {
        return odometerUnit;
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

    public boolean isMalfunctionIndicatorLamp() {
        return malfunctionIndicatorLamp;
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

    public Double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public Double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public Date getPhoneGpsCaptureDate() {
        return phoneGpsCaptureDate;
    }

    public void setPhoneGpsCaptureDate(Date phoneGpsCaptureDate) {
        this.phoneGpsCaptureDate = phoneGpsCaptureDate;
    }

    public Float getPhoneGpsAccuracy() {
        return phoneGpsAccuracy;
    }

    public void setPhoneGpsAccuracy(Float phoneGpsAccuracy) {
        this.phoneGpsAccuracy = phoneGpsAccuracy;
    }

    public Double getPhoneGpsLatitude() {
        return phoneGpsLatitude;
    }

    public void setPhoneGpsLatitude(Double phoneGpsLatitude) {
        this.phoneGpsLatitude = phoneGpsLatitude;
    }

    public Double getPhoneGpsLongitude() {
        return phoneGpsLongitude;
    }

    public void setPhoneGpsLongitude(Double phoneGpsLongitude) {
        this.phoneGpsLongitude = phoneGpsLongitude;
    }
}
