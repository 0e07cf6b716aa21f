package com.callebex.sdk.database.service;

import com.activeandroid.query.Delete;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.core.converter.SdkConverter;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores the keys the key server answers with.
 */
public class ApiKeyService {
    private final KeyService keyService = new KeyService();

    public Key createKey(RestKey restKey) {
        return store(restKey, false);
    }

    public Key getKey(RestKey restKey) {
        return store(restKey, false);
    }

    public Key updateKey(RestKey restKey) {
        return store(restKey, false);
    }

    /**
     * The key becomes the used one once it has a virtual key.
     */
    public Key enableKey(RestKey restKey) {
        return store(restKey, true);
    }

    /**
     * Stores the key and replaces its single-use tokens with the ones sent.
     */
    public Key generateTokens(RestKey restKey) {
        Key key = store(restKey, false);
        if (restKey.getVirtualKeys() != null) {
            new Delete().from(VirtualKey.class).where("\"key\" = ?", key).execute();
            for (VirtualKey virtualKey : SdkConverter.virtualKeysConverter(key, restKey.getVirtualKeys())) {
                virtualKey.save();
            }
        }
        return key;
    }

    /**
     * Removes the ended key from the phone.
     *
     * @return the key with the server's values, no longer stored
     */
    public Key endKey(RestKey restKey) {
        Key key = keyService.getKey(restKey.getOtaId(), restKey.getExtId());
        if (key != null) {
            delete(key);
        }
        return SdkConverter.keyConverter(key, restKey, false);
    }

    /**
     * Stores the keys sent and removes the stored keys the server no longer lists.
     */
    public List<Key> getKeys(List<RestKey> restKeys) {
        List<Key> keys = new ArrayList<>();
        Set<Long> otaIds = new HashSet<>();
        for (RestKey restKey : restKeys) {
            Key key = store(restKey, false);
            keys.add(key);
            otaIds.add(key.getOtaId());
        }
        for (Key key : keyService.getKeys()) {
            if (!otaIds.contains(key.getOtaId())) {
                delete(key);
            }
        }
        return keys;
    }

    /**
     * @param use true to make the key the used one; otherwise it stays used or not as it was
     */
    private Key store(RestKey restKey, boolean use) {
        Key existing = keyService.getKey(restKey.getOtaId(), restKey.getExtId());
        Key key = SdkConverter.keyConverter(existing, restKey, use || (existing != null && existing.isUsed()));
        if (key.getVehicle() != null) {
            if (key.getVehicle().getLastVehicleSynthesis() != null) {
                key.getVehicle().getLastVehicleSynthesis().save();
            }
            key.getVehicle().save();
        }
        if (key.getVirtualKey() != null) {
            key.getVirtualKey().save();
        }
        if (key.isUsed()) {
            keyService.use(key);
        } else {
            key.save();
        }
        return key;
    }

    private void delete(Key key) {
        new Delete().from(VirtualKey.class).where("\"key\" = ?", key).execute();
        new Delete().from(VehicleSynthesis.class).where("\"key\" = ?", key).execute();
        if (key.getVirtualKey() != null) {
            key.getVirtualKey().delete();
        }
        key.delete();
    }
}
