/*
 * Mutable bean for one reading, created with its id and then filled field by field through
 * setters; only isEngineRunning can be read back. Its counters and flags are primitives, so an
 * unset value reads as 0, 0.0 or false. The id, GPS values and enum states are objects and stay
 * null until set. Unlike OtaLastVehicleData, it is not Serializable and stamps the GPS capture
 * with a Joda DateTime rather than a Date.
 */
package com.callebex.sdk.service.object.response;

import com.callebex.sdk.service.object.DoorsState;

import org.joda.time.DateTime;

import java.util.Date;

/**
 * One vehicle data reading (a synthesis read over Bluetooth or NFC).
 */
public class OtaVehicleData {
    /**
     * There is no setter, so the id passed to the constructor stays for the object's life and may
     * be null.
     */
    private Long id;
    private boolean isBleCaptured;
    private Date date;
    private boolean connectedToCharger;
    /**
     * The doorsState enum and the doorsLocked flag below are set independently; no setter keeps
     * the two in step.
     */
    private DoorsState doorsState;
    private int energyCurrent;
    private int fuelUnit;
    private int energyStart;
    private boolean engineRunning;
    /**
     * The GPS values are boxed, so each stays null until set, unlike the primitive counters.
     */
    private Float gpsAccuracy;
    private DateTime gpsCaptureDate;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private boolean malfunctionIndicatorLamp;
    /**
     * Mileage and energy each keep a start and a current value; for example, mileageStart 1200 and
     * mileageCurrent 1250 differ by 50, a difference nothing here computes.
     */
    private int mileageCurrent;
    private int mileageStart;
    private int activeDtcErrorCode;
    private int odometerUnit;
    /**
     * The operation result and code, the same pair that OtaEvent and BleListener carry.
     */
    private OtaState operationState;
    private OtaOperation operationCode;
    /**
     * Primitive float, so it reads 0.0 until set, whereas OtaLastVehicleData keeps batteryVoltage
     * as a nullable Float.
     */
    private float batteryVoltage;
    private int distanceType;
    private boolean doorsLocked;
    private int energyType;

    /**
     * The only constructor: it fixes the id, and every other field is set through setters.
     */
    public OtaVehicleData(Long id) {
        this.id = id;
    }

    public void setIsBleCaptured(boolean isBleCaptured) {
        this.isBleCaptured = isBleCaptured;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setConnectedToCharger(boolean connectedToCharger) {
        this.connectedToCharger = connectedToCharger;
    }

    public void setDoorsState(DoorsState doorsState) {
        this.doorsState = doorsState;
    }

    public void setEnergyCurrent(int energyCurrent) {
        this.energyCurrent = energyCurrent;
    }

    public void setFuelUnit(int fuelUnit) {
        this.fuelUnit = fuelUnit;
    }

    public void setEnergyStart(int energyStart) {
        this.energyStart = energyStart;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public void setEngineRunning(boolean engineRunning) {
        this.engineRunning = engineRunning;
    }

    public void setGpsAccuracy(Float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public void setGpsCaptureDate(DateTime gpsCaptureDate) {
        this.gpsCaptureDate = gpsCaptureDate;
    }

    public void setGpsLatitude(Double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(Double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setMalfunctionIndicatorLamp(boolean malfunctionIndicatorLamp) {
        this.malfunctionIndicatorLamp = malfunctionIndicatorLamp;
    }

    public void setMileageCurrent(int mileageCurrent) {
        this.mileageCurrent = mileageCurrent;
    }

    public void setMileageStart(int mileageStart) {
        this.mileageStart = mileageStart;
    }

    public void setActiveDtcErrorCode(int activeDtcErrorCode) {
        this.activeDtcErrorCode = activeDtcErrorCode;
    }

    public void setOdometerUnit(int odometerUnit) {
        this.odometerUnit = odometerUnit;
    }

    public void setOperationState(OtaState operationState) {
        this.operationState = operationState;
    }

    public void setOperationCode(OtaOperation operationCode) {
        this.operationCode = operationCode;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setDistanceType(int distanceType) {
        this.distanceType = distanceType;
    }

    public void setDoorsLocked(boolean doorsLocked) {
        this.doorsLocked = doorsLocked;
    }

    public void setEnergyType(int energyType) {
        this.energyType = energyType;
    }
}
