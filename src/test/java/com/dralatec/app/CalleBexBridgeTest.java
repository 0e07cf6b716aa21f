/*
 * Drives the car-key service through its JavaScript bridge: Phone.call makes a bridge call and
 * Phone.pass lets time go by, each returning the lines the app printed, such as callbacks and
 * events. Before each test a local KeyServer is started, its URL set in the callebex.url system
 * property, device token device-1 and enabled key 7 registered, and the app launched; afterwards
 * the property is cleared and the server stopped. A Vehicle answers over Bluetooth while in range.
 * The tests cover sessions, fetching, enabling and ending keys, connecting, door and engine
 * commands, environment switches, server time, network and background settings.
 */
package com.dralatec.app;

import static com.dralatec.host.Phone.call;
import static com.dralatec.host.Phone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.callebex.sdk.api.AbstractApi;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.security.OtaSecurityManager;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.dralatec.host.KeyServer;
import com.dralatec.host.Phone;
import com.dralatec.host.Vehicle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The car-key service as JavaScript reaches it through CalleBexBridge, with the key server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CalleBexBridgeTest {
    /**
     * The bridge name every call goes to.
     */
    private static final String KEYS = "CalleBexBridge";
    private KeyServer server;

    @Before
    public void launch() throws Exception {
        server = new KeyServer();
        // Set before the app is launched below, so the launched service talks to this server.
        System.setProperty("callebex.url", server.url());
        server.addDeviceToken("device-1");
        server.addKeys(key(7, true));
        Phone.setUp();
        Phone.launch(null);
    }

    @After
    public void stopServer() {
        System.clearProperty("callebex.url");
        server.stop();
    }

    /**
     * The vehicle id is ten times the key id and the Bluetooth name is CAR- plus the id: key 7
     * gives vehicle 70 named CAR-7, as the Vehicle in vehicleOfKey7 expects.
     */
    private static String key(int otaId, boolean enabled) {
        return "{\"otaId\":" + otaId + ",\"beginDate\":\"2024-05-01T10:00:00.000Z\",\"endDate\":\"2030-05-01T10:00:00.000Z\","
                + "\"vehicle\":{\"otaId\":" + otaId * 10 + "},\"virtualKey\":{\"bluetoothName\":\"CAR-" + otaId + "\"},\"enabled\":" + enabled + "}";
    }

    /** Calls, then lets the key server answer: the lines printed until a callback came. */
    private static List<String> callAndWait(String method, Object... args) throws InterruptedException {
        // Lines printed by the call itself count, then time passes in 10 ms steps, at most 1500 of
        // them (15 s), until a line starts with callback. If none comes, the lines come back
        // without a callback and the caller's assertion fails.
        List<String> lines = new ArrayList<>(call(KEYS, method, args));
        for (int i = 0; i < 1500 && lines.stream().noneMatch(line -> line.startsWith("callback")); i++) {
            lines.addAll(pass(10));
        }
        return lines;
    }

    /** callAndWait, then the events that follow within 200 ms. */
    private static List<String> callAndSettle(String method, Object... args) throws InterruptedException {
        // The extra 200 ms catches PairingStateChange and VehicleDataUpdated events printed after
        // the callback.
        List<String> lines = new ArrayList<>(callAndWait(method, args));
        lines.addAll(pass(200));
        return lines;
    }

    /**
     * The exact printed forms that assertions compare against.
     */
    private static final String PAIRED = "event PairingStateChange {\"isPaired\":true}", UNPAIRED = "event PairingStateChange {\"isPaired\":false}",
            ENGINE_ON = "event VehicleDataUpdated {\"engineOn\":true}", ENGINE_OFF = "event VehicleDataUpdated {\"engineOn\":false}";

    /** Key 7 in use and its vehicle in range, its clock not set yet. */
    private Vehicle vehicleOfKey7() throws Exception {
        // Vehicle 70, named CAR-7 to match key 7's virtual key.
        Vehicle vehicle = new Vehicle(server, 70, "CAR-7");
        vehicle.inRange(true);
        // A session opened with the known token, then key 7 fetched, which puts it in use.
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        callAndWait("keyWithId", 7, "ok", "err");
        return vehicle;
    }

    private Vehicle connectedVehicleOfKey7() throws Exception {
        Vehicle vehicle = vehicleOfKey7();
        // callback cb [0] is a successful connect.
        assertTrue(callAndWait("connectToVehicleWithCompletion", "cb").contains("callback cb [0]"));
        return vehicle;
    }

    @Test
    public void theVehicleInRangeConnectsAndDisconnectsOutOfRangeItIsNotFound() throws Exception {
        Vehicle vehicle = vehicleOfKey7();
        List<String> connect = callAndWait("connectToVehicleWithCompletion", "cb");
        // PAIRED is printed just before the connect callback.
        assertEquals(List.of(PAIRED, "callback cb [0]"), connect.subList(connect.size() - 2, connect.size()));
        // connected answers within the call, without passing time.
        assertEquals(List.of("callback cb [true]"), call(KEYS, "connected", "cb"));
        List<String> disconnect = callAndSettle("disconnect", "cb");
        assertTrue(disconnect.contains("callback cb []"));
        // UNPAIRED comes after the disconnect callback, which is why this call settles.
        assertEquals(UNPAIRED, disconnect.get(disconnect.size() - 1));
        assertEquals(List.of("callback cb [false]"), call(KEYS, "connected", "cb"));

        vehicle.inRange(false);
        // Out of range the connect answers DEVICE_NOT_FOUND.
        assertTrue(callAndWait("connectToVehicleWithCompletion", "cb").contains("callback cb [\"DEVICE_NOT_FOUND\"]"));
    }

    @Test
    public void aDisconnectAskedWhileConnectingIsAnsweredOnceTheLinkIsDown() throws Exception {
        vehicleOfKey7();
        // Not waited on: the disconnect must land while the connect is under way.
        List<String> connect = new ArrayList<>(call(KEYS, "connectToVehicleWithCompletion", "cb"));
        // The third state change is CONNECTING: the vehicle is found and its link is coming up.
        for (int i = 0; i < 3000 && connect.stream().filter(line -> line.startsWith("event PairingStateChange")).count() < 3; i++) {
            // 1 ms steps, at most 3000, so the disconnect is sent soon after CONNECTING.
            connect.addAll(pass(1));
        }
        List<String> disconnect = new ArrayList<>(call(KEYS, "disconnect", "dc"));
        disconnect.addAll(pass(1000));
        assertTrue(disconnect.toString(), disconnect.contains("callback dc []"));
    }

    @Test
    public void aDisconnectWithoutAConnectionIsAnsweredToo() throws Exception {
        vehicleOfKey7();
        // With no link, the answer is only the empty callback.
        assertEquals(List.of("callback cb []"), callAndWait("disconnect", "cb"));
    }

    @Test
    public void theDoorsUnlockAndLockAfterTheVehicleClockIsSetWithTokenPacketsOfTheKey() throws Exception {
        Vehicle vehicle = connectedVehicleOfKey7();
        // An unlock answers ok and also reports the engine off.
        List<String> unlock = callAndSettle("unlockDoors", "ok", "err");
        assertTrue(unlock.toString(), unlock.contains("callback ok []") && unlock.contains(ENGINE_OFF));
        assertFalse(vehicle.doorsLocked());
        List<String> lock = callAndSettle("lockDoors", "ok", "err");
        assertTrue(lock.toString(), lock.contains("callback ok []") && lock.contains(ENGINE_OFF));
        assertTrue(vehicle.doorsLocked());
        // The last packet written: [LOCK_DOORS, first 16 bytes of token part 2, bytes 6-7 of the key id].
        List<BluetoothGatt> gatts = shadowOf(vehicle.device).getBluetoothGatts();
        // The expected hex is built from the token the server issued for key 7.
        assertEquals("02" + server.key(7).virtualKey().get("tokenPart2").getAsString() + "0007",
                TypeConverter.byteArrayToHexString(shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()));
    }

    @Test
    public void theEngineIsEnabledAndDisabledAndTheVehicleDataReadsItOnce() throws Exception {
        vehicleOfKey7();
        // Before a connect the data read fails with NOT_CONNECTED.
        assertEquals(List.of("callback err [\"NOT_CONNECTED\"]"), callAndSettle("getVehicleData", "ok", "err"));
        callAndWait("connectToVehicleWithCompletion", "cb");
        assertEquals(List.of("callback ok [{\"engineOn\":false}]"), callAndSettle("getVehicleData", "ok", "err"));
        List<String> enable = callAndSettle("enableEngine", "ok", "err");
        assertTrue(enable.toString(), enable.contains("callback ok []") && enable.contains(ENGINE_ON));
        assertEquals(List.of("callback ok [{\"engineOn\":true}]"), callAndSettle("getVehicleData", "ok", "err"));
        List<String> disable = callAndSettle("disableEngine", "ok", "err");
        // The disable gives exactly its callback and one engine-off event within the settle time.
        assertEquals(List.of("callback ok []", ENGINE_OFF), disable);
        assertEquals(List.of("callback ok [{\"engineOn\":false}]"), callAndSettle("getVehicleData", "ok", "err"));
    }

    @Test
    public void anUnlockWithoutEngineStartIsSentAsSuchAgainOnceTheVehicleClockIsSet() throws Exception {
        Vehicle vehicle = connectedVehicleOfKey7();
        // A one-element array lets the listener lambda hand the service out.
        CalleBexService[] service = new CalleBexService[1];
        ((MainApplication) RuntimeEnvironment.getApplication()).setOnListenService(ready -> service[0] = ready);
        List<Object> heard = new ArrayList<>();
        // The next call needs the listener to have run already, or service[0] is still null.
        service[0].unlockDoors(true, false, new BleUnlockDoorsCallback() {
            @Override public void onUnlockPerformed(boolean wasSuccess) { heard.add(wasSuccess); }
            @Override public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) { }
            @Override public void onBleError(BleError bleError) { heard.add(bleError); }
        });
        // heard gets a Boolean on an answer or a BleError on failure; exactly one true is
        // expected.
        pass(1000);
        assertEquals(List.of(true), heard);
        // The last packet written starts with UNLOCK_DOORS_NO_AUTH_START (5), not UNLOCK_DOORS (1).
        List<BluetoothGatt> gatts = shadowOf(vehicle.device).getBluetoothGatts();
        assertEquals("05", TypeConverter.byteArrayToHexString(shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()).substring(0, 2));
    }

    @Test
    public void theVehicleDataOfAKeyWithoutVirtualKeyLeftIsRefusedAsTokensEmpty() throws Exception {
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        callAndWait("keyWithId", 7, "ok", "err");
        OtaKey key7 = new OtaKey();
        key7.setOtaId(7L);
        // Clears key 7's virtual keys in the database directly; no vehicle is set up, and the
        // refusal comes within the call.
        new KeyService().cleanTokens(key7);
        assertEquals(List.of("callback err [\"TOKENS_EMPTY\"]"), call(KEYS, "getVehicleData", "ok", "err"));
    }

    @Test
    public void tokensTheKeyServerNoLongerIssuesAreRefusedWithTheBleErrorName() throws Exception {
        Vehicle vehicle = connectedVehicleOfKey7();
        // The server issues new tokens for key 7, so the tokens the app holds no longer match
        // those the vehicle checks and the doors stay locked.
        server.renewTokens(7);
        assertTrue(callAndSettle("unlockDoors", "ok", "err").contains("callback err [\"TOKENS_NOT_MATCHING\"]"));
        assertTrue(vehicle.doorsLocked());
    }

    @Test
    public void anActionCutOffByTheLinkLossAnswersTimeOut() throws Exception {
        Vehicle vehicle = connectedVehicleOfKey7();
        // Not waited on: the vehicle leaves range while the lock is under way.
        call(KEYS, "lockDoors", "ok", "err");
        vehicle.inRange(false);
        List<String> lines = pass(500);
        // The time-out comes through the ok callback, not err, alongside the unpair event.
        assertTrue(lines.toString(), lines.contains("callback ok [\"TIME_OUT\"]") && lines.contains(UNPAIRED));
    }

    @Test
    public void switchingEnvironmentWipesKeysAndSessionWhileTheSameOrAnUnknownOneKeepsThem() throws Exception {
        assertEquals(List.of("callback ok []"), callAndWait("openSessionWithToken", "device-1", "ok", "err"));
        assertEquals(List.of("callback ok [{\"otaId\":7,\"enabled\":true}]"), callAndWait("keyWithId", 7, "ok", "err"));
        // These two switches keep both the session and key 7 in use.
        call(KEYS, "configureEnvironment", "production");
        call(KEYS, "configureEnvironment", "staging");
        assertEquals(List.of("callback cb [true]"), call(KEYS, "authenticated", "cb"));
        assertEquals(List.of("callback cb [{\"otaId\":7,\"enabled\":true}]"), call(KEYS, "currentKey", "cb"));

        // qa wipes the session and the key in use.
        call(KEYS, "configureEnvironment", "qa");
        assertEquals(List.of("callback cb [false]"), call(KEYS, "authenticated", "cb"));
        assertEquals(List.of("callback cb [null]"), call(KEYS, "currentKey", "cb"));

        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        // Switching to qa again, the current environment, keeps the new session; sandbox then
        // wipes it.
        call(KEYS, "configureEnvironment", "qa");
        assertEquals(List.of("callback cb [true]"), call(KEYS, "authenticated", "cb"));
        call(KEYS, "configureEnvironment", "sandbox");
        assertEquals(List.of("callback cb [false]"), call(KEYS, "authenticated", "cb"));
    }

    @Test
    public void theAccessDeviceTokenStaysTheSameUntilAnEnvironmentSwitch() {
        String first = call(KEYS, "accessDeviceToken", "cb").get(0);
        // The error argument is null and the token is base64 text.
        assertTrue(first, first.matches("callback cb \\[null, \"[A-Za-z0-9+/]+=*\"]"));
        // A second ask gives the same line.
        assertEquals(List.of(first), call(KEYS, "accessDeviceToken", "cb"));
        call(KEYS, "configureEnvironment", "sandbox");
        String afterSwitch = call(KEYS, "accessDeviceToken", "cb").get(0);
        assertTrue(afterSwitch, afterSwitch.startsWith("callback cb [null, \""));
        // An environment switch gives a new token.
        assertNotEquals(first, afterSwitch);
    }

    @Test
    public void aListenerWaitingForTheDevicePublicKeyHearsItOnceTheKeyPairIsMadeForNoListenerOfItsOwn() throws Exception {
        // The key pair is made at once, not behind the GATT timeout watchers on AsyncTask's queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OtaSecurityManager security = new OtaSecurityManager(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        // The listener waits before any key pair exists; initSecurity then gets null as its own
        // listener, and idling the main looper delivers the key to the waiting one.
        security.getDevicePublicKey(heard::add);
        security.initSecurity(RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }

    @Test
    public void aKeyServerRefusalGivesTheHttpStatusNameAndTheCode() throws Exception {
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        // The server's refusal of unknown key 8 carries HTTP_OK and its own code 12, for fetching
        // and for enabling alike.
        assertEquals(List.of("callback err [\"HTTP_OK\", 12]"), callAndWait("keyWithId", 8, "ok", "err"));
        assertEquals(List.of("callback err [\"HTTP_OK\", 12]"), callAndWait("enableKey", 8, "ok", "err"));
    }

    @Test
    public void aSessionOpensWithADeviceTokenTheServerKnowsOnly() throws Exception {
        // An unknown device token fails with code 2 and leaves no session.
        assertEquals(List.of("callback err [2]"), callAndWait("openSessionWithToken", "device-9", "ok", "err"));
        assertEquals(List.of("callback cb [false]"), call(KEYS, "authenticated", "cb"));
        assertEquals(List.of("callback ok []"), callAndWait("openSessionWithToken", "device-1", "ok", "err"));
        assertEquals(List.of("callback cb [true]"), call(KEYS, "authenticated", "cb"));
    }

    @Test
    public void eachKeyFetchedIsAnsweredAndPutInUse() throws Exception {
        // A second enabled key, so the loop checks that each fetch moves the key in use.
        server.addKeys(key(8, true));
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        for (int id : new int[] {7, 8}) {
            String key = "{\"otaId\":" + id + ",\"enabled\":true}";
            assertEquals(List.of("callback ok [" + key + "]"), callAndWait("keyWithId", id, "ok", "err"));
            assertEquals(List.of("callback cb [" + key + "]"), call(KEYS, "currentKey", "cb"));
        }
    }

    @Test
    public void enablingAKeyEnablesItOnTheServerAndPutsItInUse() throws Exception {
        // Key 9 starts disabled on the server.
        server.addKeys(key(9, false));
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        assertEquals(List.of("callback ok [{\"otaId\":9,\"enabled\":true}]"), callAndWait("enableKey", 9, "ok", "err"));
        // The enable reached the server.
        assertTrue(server.key(9).enabled);
        assertEquals(List.of("callback cb [{\"otaId\":9,\"enabled\":true}]"), call(KEYS, "currentKey", "cb"));
    }

    @Test
    public void endingAKeyEndsItOnTheServerAndASecondEndReportsTheCode() throws Exception {
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        callAndWait("keyWithId", 7, "ok", "err");
        assertEquals(List.of("callback ok []"), callAndWait("endKey", 7, "ok", "err"));
        assertTrue(server.key(7).ended);
        assertEquals(List.of("callback cb [null]"), call(KEYS, "currentKey", "cb"));
        // A second end fails with the code 5 as a string.
        assertEquals(List.of("callback err [\"5\"]"), callAndWait("endKey", 7, "ok", "err"));
    }

    @Test
    public void theServerTimeIsFetchedFirstAndAgainWhenTheServerRefusesTheRequestTime() throws Exception {
        // Reset so the offset checked below comes from this test alone.
        AbstractApi.serverTimeOffset = 0;
        server.setSkewMs(120_000);
        assertEquals(List.of("callback ok []"), callAndWait("openSessionWithToken", "device-1", "ok", "err"));
        // With the server 120 s ahead the offset ends within 1 s of 120000 after the session
        // opens.
        assertEquals(120_000, AbstractApi.serverTimeOffset, 1000);
        // The server clock moves 90 s behind; keyWithId still succeeds and leaves the offset near
        // -90000.
        server.setSkewMs(-90_000);
        assertEquals(List.of("callback ok [{\"otaId\":7,\"enabled\":true}]"), callAndWait("keyWithId", 7, "ok", "err"));
        assertEquals(-90_000, AbstractApi.serverTimeOffset, 1000);
    }

    @Test
    public void withoutNetworkACallFailsAtOnce() throws Exception {
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the call fails at once, without passing time, with
        // HTTP_NO_NETWORK and code 1.
        assertEquals(List.of("callback err [\"HTTP_NO_NETWORK\", 1]"), call(KEYS, "keyWithId", 7, "ok", "err"));
    }

    @Test
    public void aRefusedSessionWipesTheSessionAndTheKeys() throws Exception {
        callAndWait("openSessionWithToken", "device-1", "ok", "err");
        callAndWait("keyWithId", 7, "ok", "err");
        server.revokeSessions();
        // After revocation the fetch fails with code 2, then the session and the key in use are
        // gone.
        assertEquals(List.of("callback err [\"HTTP_OK\", 2]"), callAndWait("keyWithId", 7, "ok", "err"));
        assertEquals(List.of("callback cb [false]"), call(KEYS, "authenticated", "cb"));
        assertEquals(List.of("callback cb [null]"), call(KEYS, "currentKey", "cb"));
    }

    @Test
    public void backgroundRestrictionAnswersFromTheDeviceSetting() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // Restrict status ENABLED reads as restricted and WHITELISTED as not.
        assertEquals(List.of("callback cb [true]"), call(KEYS, "isBackgroundAccessRestricted", "cb"));
        shadowOf(manager).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED);
        assertEquals(List.of("callback cb [false]"), call(KEYS, "isBackgroundAccessRestricted", "cb"));
    }
}
