package com.callebex.sdk.database.service;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

/**
 * The keys stored on the phone. One enabled key at most is used; its virtual key opens the vehicle.
 */
public class KeyService {

    /**
     * @return the enabled key marked as used, or null
     */
    public Key findUsedKey() {
        return new Select().from(Key.class).where("used = ? AND enabled = ?", true, true).executeSingle();
    }

    /**
     * Makes the key the only one used.
     *
     * @return the key, or null (nothing changed) when it is unknown or not enabled
     */
    public Key switchToKey(Long otaId) {
        Key key = getKey(otaId, null);
        if (key == null || !key.isEnabled()) {
            return null;
        }
        use(key);
        return key;
    }

    /**
     * Marks the key used, every other key not used, and stores them.
     */
    void use(Key key) {
        for (Key other : new Select().from(Key.class).where("used = ? AND otaId != ?", true, key.getOtaId()).execute()) {
            other.setUsed(false);
            other.save();
        }
        key.setUsed(true);
        key.save();
    }

    /**
     * @return the key's single-use tokens plus its reusable virtual key, 0 for no key
     */
    public int countVirtualKeys(OtaKey otaKey) {
        Key key = otaKey == null ? null : getKey(otaKey.getOtaId(), otaKey.getExtId());
        if (key == null) {
            return 0;
        }
        return tokens(key).size() + (key.getVirtualKey() != null ? 1 : 0);
    }

    public List<Key> getKeys() {
        return new Select().from(Key.class).execute();
    }

    /**
     * @return the key with that otaId, or when otaId is null the one with that extId
     */
    public Key getKey(Long otaId, String extId) {
        if (otaId != null) {
            return new Select().from(Key.class).where("otaId = ?", otaId).executeSingle();
        }
        return extId == null ? null : new Select().from(Key.class).where("extId = ?", extId).executeSingle();
    }

    /**
     * Deletes every key with its virtual keys and syntheses.
     */
    public void deleteAll() {
        new Delete().from(VirtualKey.class).execute();
        new Delete().from(VehicleSynthesis.class).execute();
        new Delete().from(Key.class).execute();
    }

    /**
     * The key's oldest single-use token, deleted when consumed; without tokens its reusable virtual key, which
     * stays.
     *
     * @return null for no key or no virtual key
     */
    public VirtualKey getVirtualKey(Key key, boolean consume) {
        Key stored = key == null ? null : getKey(key.getOtaId(), null);
        if (stored == null) {
            return null;
        }
        List<VirtualKey> tokens = tokens(stored);
        if (tokens.isEmpty()) {
            return stored.getVirtualKey();
        }
        if (consume) {
            tokens.get(0).delete();
        }
        return tokens.get(0);
    }

    /**
     * Deletes the key's virtual keys.
     *
     * @return false when the key is not stored
     */
    public boolean cleanTokens(OtaKey otaKey) {
        Key key = otaKey == null ? null : getKey(otaKey.getOtaId(), otaKey.getExtId());
        if (key == null) {
            return false;
        }
        new Delete().from(VirtualKey.class).where("\"key\" = ?", key).execute();
        if (key.getVirtualKey() != null) {
            key.getVirtualKey().delete();
            key.setVirtualKey(null);
            key.save();
        }
        return true;
    }

    private List<VirtualKey> tokens(Key key) {
        return new Select().from(VirtualKey.class).where("\"key\" = ?", key).orderBy("Id").execute();
    }
}
