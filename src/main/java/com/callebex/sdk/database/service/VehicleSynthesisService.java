/*
 * Stores VehicleSynthesis readings, queries them by their key column oldest first by Id, and
 * updates their syncState for upload. Keys are resolved through KeyService by otaId, or else by
 * extId.
 */
package com.callebex.sdk.database.service;

import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The vehicle data readings, oldest first, and their upload to the key server.
 */
public class VehicleSynthesisService {
    private final KeyService keyService = new KeyService();

    public void addVehicleSynthesis(VehicleSynthesis vehicleSynthesis) {
        vehicleSynthesis.save();
    }

    /**
     * otaKey must not be null; an unknown key gives an empty list rather than null.
     */
    public List<VehicleSynthesis> getVehicleSynthesisList(OtaKey otaKey) {
        Key key = keyService.getKey(otaKey.getOtaId(), otaKey.getExtId());
        return key == null ? new ArrayList<VehicleSynthesis>()
                : new Select().from(VehicleSynthesis.class).where("\"key\" = ?", key).orderBy("Id").execute();
    }

    /**
     * @return the key's readings the key server does not have yet
     */
    public List<VehicleSynthesis> getNonSynchronizedVehicleSynthesisList(Key key) {
        // Takes every state but SYNCHRONIZED, unlike getPendingVehicleSynthesis, which takes only
        // NEW.
        return new Select().from(VehicleSynthesis.class).where("\"key\" = ? AND syncState != ?", key, SyncState.SYNCHRONIZED)
                .orderBy("Id").execute();
    }

    public VehicleSynthesis getLastVehicleSynthesis(Key key) {
        // Newest reading by descending Id, or null when the key has none.
        return new Select().from(VehicleSynthesis.class).where("\"key\" = ?", key).orderBy("Id DESC").executeSingle();
    }

    /**
     * @return the readings of every key that are still to be sent
     */
    public List<VehicleSynthesis> getPendingVehicleSynthesis() {
        // Readings with no key are left out even when NEW.
        return new Select().from(VehicleSynthesis.class).where("syncState = ? AND \"key\" IS NOT NULL", SyncState.NEW)
                .orderBy("Id").execute();
    }

    /**
     * Each reading is saved on its own, so a failure part way through leaves the earlier ones
     * already changed.
     */
    public void changeSynthesisSyncState(List<VehicleSynthesis> vehicleSynthesisList, SyncState syncState) {
        for (VehicleSynthesis vehicleSynthesis : vehicleSynthesisList) {
            vehicleSynthesis.setSyncState(syncState);
            vehicleSynthesis.save();
        }
    }
}
