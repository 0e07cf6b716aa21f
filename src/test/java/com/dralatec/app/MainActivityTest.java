/*
 * Runs the app's main activity on a Robolectric phone and drives its JavaScript bridge modules
 * through Phone.call, which returns each event, callback and return value emitted as a string.
 * Each test compares those strings with an expected list. Before every test the phone is set up,
 * the key box is put in range and the activity is launched without a link. Phone.pass lets
 * simulated time run and returns what was emitted meanwhile. Box operations need a scan, a pause
 * and then a connect, in that order, before they report success.
 */
package com.dralatec.app;

import static com.dralatec.host.Phone.call;
import static com.dralatec.host.Phone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import com.dralatec.host.KeyBox;
import com.dralatec.host.Phone;

import io.branch.rnbranch.RNBranchModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Bridge module names as the host registers them; BOX drives the box bridge and KEYLESS the
     * keyless vehicle bridge.
     */
    private static final String BOX = "EccoBoxBridge";
    private static final String KEYLESS = "GeotabBridge";
    /**
     * The activity launched before each test; tests drive its lifecycle and read its fields
     * through get().
     */
    private ActivityController<MainActivity> app;

    /**
     * Runs before every test, so each one starts from a freshly set-up phone with the box already
     * in range when the activity launches.
     */
    @Before
    public void launch() throws Exception {
        Phone.setUp();
        KeyBox.inRange();
        app = Phone.launch(null);
    }

    /**
     * Builds an expected emission list; with no arguments it gives the empty list that a call
     * emitting nothing returns.
     */
    private static List<String> events(String... lines) {
        return List.of(lines);
    }

    /**
     * Scans for 100 ms, lets those 100 ms pass so the scan can finish, then connects with 5000 ms.
     * Without the pass, connect finds no scanned box and reports status 0.
     */
    private static void connectBox() throws InterruptedException {
        call(BOX, "scanDevice", 100);
        pass(100);
        call(BOX, "connect", 5000);
    }

    @Test
    public void appStartsWithItsModulesTheActivityCurrentAndTheCarKeyServiceHandedToItsBridge() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The module list, in registration order.
        assertEquals(List.of("EccoBoxBridge", "GeotabBridge", "EidBridge", "CalleBexBridge"), Phone.host().getModuleNames());
        // Launching makes this activity the React context's current activity.
        assertSame(app.get(), Phone.host().getCurrentReactContext().getCurrentActivity());
        // Right after launch, authenticated answers through the callback named cb with false.
        assertEquals(events("callback cb [false]"), call("CalleBexBridge", "authenticated", "cb"));
    }

    @Test
    public void callsWithNoCurrentActivityDoNothing() {
        // After destroy there is no current activity, so the bridges emit nothing. checkRegularKey
        // still returns false because it has a return value.
        app.pause().stop().destroy();
        assertEquals(events(), call(BOX, "scanDevice", 100));
        assertEquals(events("return EccoBoxBridge.checkRegularKey false"), call(BOX, "checkRegularKey", "2020"));
        assertEquals(events(), call(KEYLESS, "connect", "t1"));
        assertEquals(events(), call("EidBridge", "initEid", 1, "t1", "es"));
    }

    @Test
    public void deepLinksOfTheLaunchAndOfANewIntentReachBranch() throws Exception {
        // links is static and shared by every test, so it is cleared before recording.
        RNBranchModule.links.clear();
        ActivityController<MainActivity> linked = Phone.launch(Uri.parse("dralatec://booking/1"));
        linked.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dralatec://booking/2")));
        // The launch link arrives through initSession and the later one through onNewIntent, in
        // that order.
        assertEquals(List.of("initSession dralatec://booking/1", "onNewIntent dralatec://booking/2"), RNBranchModule.links);
    }

    @Test
    public void bluetoothEnableAndDisableAnswerAsTheActivityDecides() {
        // With Bluetooth on, both enable and disable answer true. Once it is off, enable answers
        // false and asks the system to turn Bluetooth on.
        assertEquals(events("callback cb [true]"), call(BOX, "enableBluetooth", "cb"));
        assertEquals(events("callback cb [true]"), call(BOX, "disableBluetooth", "cb"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(events("callback cb [false]"), call(BOX, "enableBluetooth", "cb"));
        // The false answer comes with a request-enable activity started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app.get()).getNextStartedActivityForResult().intent.getAction());
        // With the adapter on again, the second bridge gives the same true, true, false sequence.
        BluetoothAdapter.getDefaultAdapter().enable();
        assertEquals(events("callback cb [true]"), call("CalleBexBridge", "enableBluetooth", "cb"));
        assertEquals(events("callback cb [true]"), call("CalleBexBridge", "disableBluetooth", "cb"));
        assertEquals(events("callback cb [false]"), call("CalleBexBridge", "enableBluetooth", "cb"));
    }

    @Test
    public void scanFindsTheBoxByMacAndByNameAndAnswersAtOnceOnceScanned() throws Exception {
        // A MAC address that is not the box's: the scan ends after 100 ms with a count of 0.
        call(BOX, "scanForDevice", "AA:00:00:00:00:09", 100);
        assertEquals(events("event scannedDevicesEccobox 0"), pass(100));
        call(BOX, "scanForDevice", KeyBox.MAC, 100);
        assertEquals(events("event scannedDevicesEccobox 1"), pass(100));
        // After disconnect, a scan by name finds the box again.
        call(BOX, "disconnect");
        call(BOX, "scanDevice", 100);
        assertEquals(events("event scannedDevicesEccobox 1"), pass(100));
        // With the box already scanned, scanDevice emits the count at once, without any time
        // passing.
        assertEquals(events("event scannedDevicesEccobox 1"), call(BOX, "scanDevice", 100));
    }

    @Test
    public void connectGivesZeroWithoutAScanThenTheBoxCodesAndRssi() throws Exception {
        // Connecting before any scan reports 0 straight away.
        assertEquals(events("event connectionStatusEccobox 0"), call(BOX, "connect", 5000));
        call(BOX, "scanDevice", 100);
        pass(100);
        // The first connect emits 1 and then 2, a repeated connect only 2, and 2000 ms later an
        // RSSI of -60 is emitted.
        assertEquals(events("event connectionStatusEccobox 1", "event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
        assertEquals(events("event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
        assertEquals(events("event rssiStatusEccobox -60"), pass(2000));
    }

    @Test
    public void disconnectClearsTheConnectionAndTheScannedBox() throws Exception {
        connectBox();
        // disconnect reports 0 and also forgets the scanned box, so the next connect reports 0
        // again.
        assertEquals(events("event connectionStatusEccobox 0"), call(BOX, "disconnect"));
        assertEquals(events("event connectionStatusEccobox 0"), call(BOX, "connect", 5000));
        connectBox();
        assertEquals(events("event connectionStatusEccobox 0"), call(BOX, "disconnectAndClose"));
        // Unlike disconnect, after disconnectAndClose connect succeeds without a new scan.
        assertEquals(events("event connectionStatusEccobox 1", "event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
    }

    @Test
    public void rotationSetsTheAngleAndTurns300msLater() throws Exception {
        connectBox();
        // Status 1 comes at once; 3 and 4 follow within 500 ms.
        assertEquals(events("event operationStatusEccobox 1"), call(BOX, "clockwise", 90));
        assertEquals(events("event operationStatusEccobox 3", "event operationStatusEccobox 4"), pass(500));
        call(BOX, "counterClockwise", 120);
        pass(500);
        // 90 clockwise then 120 counter-clockwise gives 330, which matches 90 − 120 = −30 taken
        // modulo 360.
        assertEquals(330, app.get().ebDevice.getAngle());
    }

    @Test
    public void lockButtonModeIsThreeClockwiseFourAnticlockwiseTwoOtherwise() throws Exception {
        connectBox();
        call(BOX, "lockButton", "clockwise");
        assertEquals(3, app.get().ebDevice.getLockingMode());
        call(BOX, "lockButton", "anticlockwise");
        assertEquals(4, app.get().ebDevice.getLockingMode());
        // Any string other than the two direction names gives mode 2.
        call(BOX, "lockButton", "other");
        assertEquals(2, app.get().ebDevice.getLockingMode());
    }

    @Test
    public void drawerOpens() throws Exception {
        connectBox();
        // openDrawer emits status 8 twice, synchronously.
        assertEquals(events("event operationStatusEccobox 8", "event operationStatusEccobox 8"), call(BOX, "openDrawer"));
    }

    @Test
    public void regularKeyCheckEmitsAndReturns() throws Exception {
        connectBox();
        // The check emits an event and then returns the same boolean: "2020" matches the box's
        // regular key and "9999" does not.
        assertEquals(events("event checkRegularKeyEccobox true", "return EccoBoxBridge.checkRegularKey true"), call(BOX, "checkRegularKey", "2020"));
        assertEquals(events("event checkRegularKeyEccobox false", "return EccoBoxBridge.checkRegularKey false"), call(BOX, "checkRegularKey", "9999"));
    }

    @Test
    public void keyChangeWithTheMasterKeyMakesTheNewKeyTheRegularOne() throws Exception {
        connectBox();
        // Master key "1010" sets the regular key to "4321". Phone.host().call then returns the
        // method's own return value rather than the emission list.
        assertEquals(events("event operationStatusEccobox 5"), call(BOX, "checkMasterKeyForKeyChange", "1010", "4321"));
        assertEquals(Boolean.TRUE, Phone.host().call(BOX, "checkRegularKey", "4321"));
        assertEquals(Boolean.FALSE, Phone.host().call(BOX, "checkRegularKey", "2020"));
    }

    @Test
    public void keylessConnectsWithATokenAndNotWithAnEmptyOne() {
        // An empty token gives false; connecting again with a token emits true again.
        assertEquals(events("event keylessConnected false"), call(KEYLESS, "connect", ""));
        assertEquals(events("event keylessConnected true"), call(KEYLESS, "connect", "t1"));
        assertEquals(events("event keylessConnected true"), call(KEYLESS, "connect", "t1"));
    }

    @Test
    public void keylessCommandsSucceedUnderTheirEventNames() {
        call(KEYLESS, "connect", "t1");
        // The command name selects the event name; for example unlockAll is reported as
        // keylessUnlockCommand.
        assertEquals(events("event keylessCheckInCommand true"), call(KEYLESS, "execute", "checkIn", "t1"));
        assertEquals(events("event keylessCheckOutCommand true"), call(KEYLESS, "execute", "checkOut", "t1"));
        assertEquals(events("event keylessLockCommand true"), call(KEYLESS, "execute", "lock", "t1"));
        assertEquals(events("event keylessUnlockCommand true"), call(KEYLESS, "execute", "unlockAll", "t1"));
    }

    @Test
    public void keylessDisconnect() {
        call(KEYLESS, "connect", "t1");
        assertEquals(events("event keylessDisconnected true"), call(KEYLESS, "disconnect"));
    }

    @Test
    public void keylessFailuresKeepTheCommandsEventNames() {
        // Refused by the device (not connected), and thrown by execute (empty token).
        assertEquals(events("event keylessLockCommand false"), call(KEYLESS, "execute", "lock", "t1"));
        assertEquals(events("event keylessUnlockCommand false"), call(KEYLESS, "execute", "unlockAll", "t1"));
        assertEquals(events("event keylessLockCommand false"), call(KEYLESS, "execute", "lock", ""));
        assertEquals(events("event keylessUnlockCommand false"), call(KEYLESS, "execute", "unlockAll", ""));
    }

    @Test
    public void connectionCodesOneAndTwoConnectZeroDisconnectsOthersKeep() throws Exception {
        call(BOX, "scanDevice", 100);
        pass(100);
        // Connection codes are fed straight to the activity. After 2, connect only re-emits 2, and
        // 7 leaves that state. After 0, connect runs the full 1, 2 sequence again.
        app.get().ConnectionResponse(2, "");
        assertEquals(events("event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
        app.get().ConnectionResponse(7, "");
        assertEquals(events("event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
        app.get().ConnectionResponse(0, "");
        assertEquals(events("event connectionStatusEccobox 1", "event connectionStatusEccobox 2"), call(BOX, "connect", 5000));
    }
}
