/*
 * Checks the local key, vehicle-synthesis and log stores on a database that ActiveAndroid opens
 * under Robolectric before each test. Server keys are made by parsing JSON with a Gson that reads
 * Joda DateTime, then handed to ApiKeyService; what it stores is read back through KeyService. The
 * tests cover which key is in use, the order single-use tokens are consumed in, how a vehicle's
 * last data is kept, and how syntheses and logs move through sync states so that each is sent
 * once.
 */
package com.callebex.sdk.database.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.callebex.sdk.api.dto.rest.RestKey;
import com.callebex.sdk.api.dto.rest.RestVehicle;
import com.callebex.sdk.api.serializer.DateTimeSerializer;
import com.callebex.sdk.core.converter.OtaConverter;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.LogAction;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.object.SyncState;
import com.callebex.sdk.service.object.response.OtaKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The rules of the key, synthesis and log stores the service runs on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

    /**
     * Writes go through apiKeys as server answers and are checked through keys, so both act on the
     * same database.
     */
    private final KeyService keys = new KeyService();
    private final ApiKeyService apiKeys = new ApiKeyService();

    @Before
    public void openDatabase() {
        // Runs before every test, so the services act on a database bound to the Robolectric
        // application.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * The DateTimeSerializer lets the date strings in the JSON below be read into DateTime fields
     * of keys and syntheses.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(DateTime.class, new DateTimeSerializer()).create();

    /** A key as the server sends it, with the given further fields. */
    private static RestKey rest(long otaId, String more) {
        // more is spliced in after the vehicle object, so it must be empty or begin with a comma.
        // The vehicle id is 100 plus the key id: key 1 gets vehicle 101, the id the synthesis test
        // parses. The test that passes vehicle null in more relies on that later value being the
        // one kept.
        return GSON.fromJson(
                "{\"otaId\":" + otaId + ",\"beginDate\":\"2024-05-01T10:00:00.000Z\",\"endDate\":\"2024-05-02T10:00:00.000Z\","
                        + "\"vehicle\":{\"otaId\":" + (100 + otaId) + "}" + more + "}", RestKey.class);
    }

    /**
     * Both token parts get the same string, so one value identifies which virtual key a lookup
     * returned.
     */
    private static String virtualKey(int index, String token) {
        return "{\"index\":" + index + ",\"tokenPart1\":\"" + token + "\",\"tokenPart2\":\"" + token + "\",\"bluetoothName\":\"CAR\"}";
    }

    private static OtaKey otaKey(long otaId) {
        OtaKey otaKey = new OtaKey();
        otaKey.setOtaId(otaId);
        return otaKey;
    }

    @Test
    public void oneEnabledKeyIsUsedAtATime() {
        // Keys 1 and 2 have a virtual key and key 3 has none; storing them alone puts no key in
        // use.
        apiKeys.getKey(rest(1, ",\"virtualKey\":" + virtualKey(0, "aa")));
        apiKeys.getKey(rest(2, ",\"virtualKey\":" + virtualKey(0, "bb")));
        apiKeys.getKey(rest(3, ""));
        assertNull(keys.findUsedKey());

        // switchToKey returns the key now in use, and switching to 2 takes the use away from 1.
        assertEquals(1L, (long) keys.switchToKey(1L).getOtaId());
        assertEquals(2L, (long) keys.switchToKey(2L).getOtaId());
        assertEquals(2L, (long) keys.findUsedKey().getOtaId());
        assertFalse(keys.getKey(1L, null).isUsed());

        // a key without virtual key is not enabled: switching to it, or to an unknown one, changes nothing
        assertNull(keys.switchToKey(3L));
        // Key 9 was never stored.
        assertNull(keys.switchToKey(9L));
        assertEquals(2L, (long) keys.findUsedKey().getOtaId());

        // fetching the used key again keeps it used; enabling another one moves the use to it
        apiKeys.getKey(rest(2, ",\"virtualKey\":" + virtualKey(0, "bb")));
        assertEquals(2L, (long) keys.findUsedKey().getOtaId());
        // enableKey puts key 1 in use and takes the use from key 2.
        apiKeys.enableKey(rest(1, ",\"virtualKey\":" + virtualKey(0, "aa")));
        assertEquals(1L, (long) keys.findUsedKey().getOtaId());
        assertFalse(keys.getKey(2L, null).isUsed());

        // keys the server no longer lists are removed, an ended key too
        apiKeys.getKeys(Arrays.asList(rest(1, ""), rest(2, "")));
        // Key 3 is missing from the list just stored, so it is removed.
        assertNull(keys.getKey(3L, null));
        // Ending the key in use removes it and leaves no key in use.
        apiKeys.endKey(rest(1, ""));
        assertNull(keys.getKey(1L, null));
        assertNull(keys.findUsedKey());
    }

    @Test
    public void singleUseTokensAreConsumedInOrderThenTheReusableKeyServes() {
        // Key 1 gets its reusable virtual key at index 0, then single-use tokens at indexes 2 and
        // 1, listed out of order.
        apiKeys.getKey(rest(1, ",\"virtualKey\":" + virtualKey(0, "aa")));
        apiKeys.generateTokens(rest(1, ",\"virtualKeys\":[" + virtualKey(2, "cc") + "," + virtualKey(1, "bb") + "]"));
        Key key = keys.getKey(1L, null);
        // Three: the reusable key plus two tokens.
        assertEquals(3, keys.countVirtualKeys(otaKey(1)));

        // With false the token is only looked at: bb (index 1) comes back again on the next call,
        // which consumes it.
        assertEquals("bb", keys.getVirtualKey(key, false).getTokenPart1());
        assertEquals("bb", keys.getVirtualKey(key, true).getTokenPart1());
        assertEquals("cc", keys.getVirtualKey(key, true).getTokenPart1());
        // Once both tokens are used, the reusable aa is served on every call and never consumed,
        // so the count drops to 1.
        assertEquals("aa", keys.getVirtualKey(key, true).getTokenPart1());
        assertEquals("aa", keys.getVirtualKey(key, true).getTokenPart1());
        assertEquals(1, keys.countVirtualKeys(otaKey(1)));

        // A null key gives no virtual key and a null OtaKey counts 0.
        assertNull(keys.getVirtualKey(null, true));
        assertEquals(0, keys.countVirtualKeys(null));
        // cleanTokens returns true for a key that had virtual keys and removes the reusable one
        // too, so nothing is left to look at.
        assertTrue(keys.cleanTokens(otaKey(1)));
        assertNull(keys.getVirtualKey(key, false));
        // false when key 9 is not stored.
        assertFalse(keys.cleanTokens(otaKey(9)));
    }

    /** The server's last data of a vehicle that has not reported its mileage nor its energy yet. */
    private static final String UNREPORTED = "\"vehicleSynthesis\":{\"lastCaptureDate\":\"2024-05-01T11:00:00.000Z\",\"engineRunning\":true}";

    @Test
    public void theLastDataOfAVehicleThatHasNotReportedItsMileageNorItsEnergyIsTaken() {
        // getKey returns the stored key, whose vehicle keeps the synthesis even without mileage or
        // energy.
        assertTrue(apiKeys.getKey(rest(1, "," + UNREPORTED)).getVehicle().getLastVehicleSynthesis().isEngineRunning());
        // Vehicle 101 is the vehicle that rest gives key 1.
        RestVehicle vehicle = GSON.fromJson("{\"otaId\":101," + UNREPORTED + "}", RestVehicle.class);
        // The converter keeps such a vehicle: one vehicle in, one out.
        assertEquals(1, OtaConverter.restVehicleListConverter(List.of(vehicle)).size());
    }

    @Test
    public void aKeySentWithoutItsVehicleIsStoredWithoutItsLastData() {
        // The vehicle null comes after the default vehicle object in the JSON, so the key is
        // stored with no vehicle and the synthesis has nowhere to go.
        assertNull(apiKeys.getKey(rest(1, ",\"vehicle\":null," + UNREPORTED)).getVehicle());
    }

    @Test
    public void synthesesAndLogsAreSentOnce() {
        // Key 1 is stored so the syntheses below can point to it.
        apiKeys.getKey(rest(1, ",\"virtualKey\":" + virtualKey(0, "aa")));
        Key key = keys.getKey(1L, null);
        VehicleSynthesisService syntheses = new VehicleSynthesisService();
        for (int i = 0; i < 2; i++) {
            VehicleSynthesis synthesis = new VehicleSynthesis();
            synthesis.setKey(key);
            synthesis.setSyncState(SyncState.NEW);
            syntheses.addVehicleSynthesis(synthesis);
        }
        // A NEW synthesis with no key, which the pending count of 2 shows is left out.
        VehicleSynthesis withoutKey = new VehicleSynthesis();
        withoutKey.setSyncState(SyncState.NEW);
        syntheses.addVehicleSynthesis(withoutKey);

        List<VehicleSynthesis> pending = syntheses.getPendingVehicleSynthesis();
        assertEquals(2, pending.size());
        // SYNC_IN_PROGRESS takes a synthesis off the pending list but it still counts as
        // non-synchronized for its key; only SYNCHRONIZED removes it from that list.
        syntheses.changeSynthesisSyncState(pending.subList(0, 1), SyncState.SYNC_IN_PROGRESS);
        assertEquals(1, syntheses.getPendingVehicleSynthesis().size());
        assertEquals(2, syntheses.getNonSynchronizedVehicleSynthesisList(key).size());
        syntheses.changeSynthesisSyncState(pending.subList(0, 1), SyncState.SYNCHRONIZED);
        assertEquals(1, syntheses.getNonSynchronizedVehicleSynthesisList(key).size());
        // The last synthesis of the key is the other one still pending.
        assertEquals(pending.get(1).getId(), syntheses.getLastVehicleSynthesis(key).getId());

        LogActionService logs = new LogActionService();
        logs.createNewLog("in", 1L, "EXTERNAL", null, "connect", "onConnected", true);
        logs.createNewLog("in", 1L, "EXTERNAL", null, "disconnect", "onDisconnected", true);
        List<LogAction> sent = logs.getPendingLog();
        // Marks both logs in progress before a third is created, so only the third is pending.
        logs.changeLogSyncState(sent, SyncState.SYNC_IN_PROGRESS);
        logs.createNewLog(null, null, "CSM", null, "listenBleEvent", "onActionPerformed", false);
        assertEquals(1, logs.getPendingLog().size());
        // Only the log created after the others were marked is left, so the two marked in progress
        // are deleted along with any synchronized ones.
        logs.deleteAllSynchronized();
        assertEquals(1, logs.getAll().size());
        assertEquals("listenBleEvent", logs.getAll().get(0).getMethod());
    }
}
