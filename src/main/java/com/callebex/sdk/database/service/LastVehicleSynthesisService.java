/*
 * Maintains the vehicle's LastVehicleSynthesis row. One method reads it for a key found by otaId,
 * or else by extId. The other merges a decoded VehicleSynthesis reading into it and stores both
 * the row and the vehicle. Nothing changes unless the reading's getSynthesis returns non-null.
 */
package com.callebex.sdk.database.service;

import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LastVehicleSynthesis;
import com.callebex.sdk.database.Vehicle;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * The last known state of the key's vehicle.
 */
public class LastVehicleSynthesisService {
    private final KeyService keyService = new KeyService();

    /**
     * otaKey must not be null; returns null when no stored key matches or the key has no vehicle,
     * and the row itself may still be null before any reading.
     */
    public LastVehicleSynthesis getLastVehicleSynthesis(OtaKey otaKey) {
        Key key = keyService.getKey(otaKey.getOtaId(), otaKey.getExtId());
        return key == null || key.getVehicle() == null ? null : key.getVehicle().getLastVehicleSynthesis();
    }

    /**
     * Takes every value of the reading into the vehicle's last state (positions only when the reading has
     * them) and stores it.
     *
     * @return null when the key has no vehicle or the reading no synthesis
     */
    public LastVehicleSynthesis updateLastVehicleSynthesis(Key key, VehicleSynthesis vehicleSynthesis) {
        Synthesis synthesis = vehicleSynthesis.getSynthesis();
        Vehicle vehicle = key == null ? null : key.getVehicle();
        if (vehicle == null || synthesis == null) {
            return null;
        }
        // Reuses the vehicle's existing row so its id and the vehicle's link stay the same; only
        // the first reading creates one.
        LastVehicleSynthesis last = vehicle.getLastVehicleSynthesis() != null ? vehicle.getLastVehicleSynthesis() : new LastVehicleSynthesis();
        last.setDoorsState(vehicleSynthesis.getDoorsState() != null ? vehicleSynthesis.getDoorsState()
                : CsmConverter.doorsStateConverter(synthesis, null));
        last.setActiveDtcNumber(synthesis.getActiveDtcErrorCode());
        last.setBatteryVoltage(synthesis.getBatteryVoltage());
        last.setConnectedToCharger(synthesis.isConnectedToLoader());
        last.setEnergyType(synthesis.getEnergyType());
        last.setEngineRunning(synthesis.isEngineRunning());
        last.setFuelUnit(synthesis.getFuelUnit());
        last.setOdometerUnit(synthesis.getOdometerUnit());
        last.setMalfunctionIndicatorLamp(synthesis.isMalfunctionIndicatorLamp());
        // The general, mileage and energy capture dates all take this one synthesis date.
        last.setLastCaptureDate(synthesis.getDate());
        last.setMileage(synthesis.getMileageCurrent());
        last.setLastMileageCaptureDate(synthesis.getDate());
        last.setEnergyLevel(synthesis.getEnergyCurrent());
        last.setLastEnergyCaptureDate(synthesis.getDate());
        // A reading without a GPS capture date leaves the previous vehicle position and its date
        // untouched.
        if (vehicleSynthesis.getGpsCaptureDate() != null) {
            last.setLastGpsCaptureDate(vehicleSynthesis.getGpsCaptureDate());
            last.setGpsLatitude(vehicleSynthesis.getGpsLatitude());
            last.setGpsLongitude(vehicleSynthesis.getGpsLongitude());
        }
        if (vehicleSynthesis.getPhoneGpsCaptureDate() != null) {
            last.setPhoneGpsCaptureDate(vehicleSynthesis.getPhoneGpsCaptureDate());
            last.setPhoneGpsAccuracy(vehicleSynthesis.getPhoneGpsAccuracy());
            // Widens the Float coordinates to Double; a null coordinate here throws a
            // NullPointerException.
            last.setPhoneGpsLatitude(vehicleSynthesis.getPhoneGpsLatitude().doubleValue());
            last.setPhoneGpsLongitude(vehicleSynthesis.getPhoneGpsLongitude().doubleValue());
        }
        // Saved before the vehicle so the vehicle row links to a stored row with an id.
        last.save();
        vehicle.setLastVehicleSynthesis(last);
        vehicle.save();
        return last;
    }
}
