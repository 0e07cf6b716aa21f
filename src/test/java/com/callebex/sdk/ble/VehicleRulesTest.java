package com.callebex.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.callebex.sdk.ble.callback.SdkReadRssiCallback;
import com.callebex.sdk.ble.nordic.GattManager;
import com.callebex.sdk.ble.nordic.operations.GattCharacteristicReadOperation;
import com.callebex.sdk.ble.nordic.operations.GattCharacteristicWriteOperation;
import com.callebex.sdk.ble.service.OtaBleService;
import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.DoorsState;
import com.dralatec.host.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The rules the vehicle actions rest on: event decoding, synthesis validity, the timeouts, the scans and the GATT queue. */
@RunWith(RobolectricTestRunner.class)
public class VehicleRulesTest {
    /** 19 bytes: doors locked and engine running, no date, mileage 12480 then 12488 km, then the energy bytes. */
    private static final String SYNTHESIS = "03" + "00000000" + "0030c0" + "0030c8" + "40400000000000" + "7e";

    private static SdkBleActionCallback action(VehicleAction action, boolean requestVehicleData, List<Object> heard) {
        return new SdkBleActionCallback(requestVehicleData, action) {
            @Override public void onVehicleCsmDataReceived(VehicleSynthesis vehicleSynthesis, boolean hasOtherEvents) { heard.add("data"); }
            @Override public void onActionReceived(boolean hasOtherEvents) { heard.add(hasOtherEvents ? "received, more" : "received"); }
            @Override public void onActionPerformed(boolean actionPerformed, boolean hasOtherEvents) { heard.add("performed " + actionPerformed); }
            @Override public void onActionError(BleError errorCode, boolean hasOtherEvents) { heard.add(errorCode); }
            @Override public void onOtherOperation(EventValue eventValue) { heard.add("other " + eventValue.getEventByte()); }
        };
    }

    private static SdkBleSynthesisCallback read(List<Object> heard) {
        return new SdkBleSynthesisCallback(new Key()) {
            @Override public void onVehicleData(VehicleSynthesis vehicleSynthesis) { heard.add(vehicleSynthesis.getRawSynthesis()); }
            @Override public void onSynthesisError(BleError errorCode) { heard.add(errorCode); }
        };
    }

    /** What an action's callback reports for these event notifications. */
    private static List<Object> heard(VehicleAction vehicleAction, String... events) {
        List<Object> heard = new ArrayList<>();
        SdkBleActionCallback callback = action(vehicleAction, false, heard);
        for (String event : events) callback.decodeEventValue(new EventValue(TypeConverter.hexStringToByteArray(event)));
        return heard;
    }

    @Test
    public void eventsDecodeInTheirPlainOrExtendedFormAndAnswerTheActionOfTheirOperation() {
        EventValue done = new EventValue(new byte[] {(byte) 0x81, 6, 1, 2});
        assertEquals(EventByte.OperationExtended.UNLOCK, done.getEventByte().getOperationExtended());
        assertEquals(EventByte.StatusExtended.OPERATION_DONE, done.getEventByte().getStatusExtended());
        assertEquals(Integer.valueOf(258), done.getActionId());
        EventValue plain = new EventValue(new byte[] {2, 0});
        assertEquals(EventByte.Operation.ENGINE_READY, plain.getEventByte().getOperation());
        assertEquals(EventByte.Status.OK, plain.getEventByte().getStatus());
        assertNull(plain.getActionId());

        assertEquals(List.of("received, more", "performed true"), heard(VehicleAction.LOCK_DOORS, "8000", "8006"));
        assertEquals(List.of("received, more", "performed true"), heard(VehicleAction.UNLOCK_DOORS, "8106"));
        assertEquals(List.of("other LOCK/OK", "received"), heard(VehicleAction.DISABLE_ENGINE, "8000", "8200"));
        assertEquals(List.of("received"), heard(VehicleAction.ENABLE_ENGINE, "8204"));
        assertEquals(List.of(BleError.TOKENS_NOT_MATCHING), heard(VehicleAction.ENABLE_ENGINE, "8210"));
        assertEquals(List.of(BleError.KEY_INVALID), heard(VehicleAction.LOCK_DOORS, "8002"));
    }

    @Test
    public void withoutASynthesisAnEventThatIsNotADoneLockOrUnlockLeavesTheDoorsUnknown() {
        assertEquals(DoorsState.UNKNOWN, CsmConverter.doorsStateConverter(null, new EventValue(new byte[] {(byte) 0x80, 2}).getEventByte()));
        assertEquals(DoorsState.LOCKED, CsmConverter.doorsStateConverter(null, new EventValue(new byte[] {(byte) 0x80, 0}).getEventByte()));
    }

    @Test
    public void aSynthesisIsValidFrom19HexBytesAndStaysValidWithItsSecondPart() {
        Synthesis synthesis = new Synthesis(SYNTHESIS);
        assertTrue(synthesis.isDoorsLocked() && synthesis.isEngineRunning());
        assertEquals(12480, synthesis.getMileageStart());
        assertEquals(12488, synthesis.getMileageCurrent());
        assertFalse(new Synthesis(SYNTHESIS.substring(2)).isSynthesisValid());
        assertFalse(new Synthesis(SYNTHESIS.substring(2) + "zz").isSynthesisValid());

        List<Object> heard = new ArrayList<>();
        SdkBleSynthesisCallback twoParts = read(heard);
        twoParts.decodeSynthesis(TypeConverter.hexStringToByteArray(SYNTHESIS + "01"));
        twoParts.decodeGpsPosition(new byte[12]);
        assertTrue(heard.isEmpty());
        twoParts.decodeSynthesis(new byte[] {(byte) 0xaa, (byte) 0xbb, 0});
        read(heard).decodeSynthesis(TypeConverter.hexStringToByteArray(SYNTHESIS.substring(2) + "00"));
        assertEquals(List.of(SYNTHESIS + "aabb", BleError.UNKNOWN), heard);
    }

    @Test
    public void anActionOrAVehicleDataReadLeftUnansweredTimesOut() throws InterruptedException {
        List<Object> heard = new ArrayList<>();
        action(VehicleAction.LOCK_DOORS, true, heard);
        read(heard).startTimer();
        Thread.sleep(SdkBleTimer.TIMEOUT_OPERATION_SHORT);
        for (int i = 0; i < 300 && heard.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Set.of(BleError.TIME_OUT_ACTION, BleError.TIME_OUT_VEHICLE_DATA), Set.copyOf(heard));
    }

    @Test
    public void aTimerStartedAgainWhileItsLastTimeoutIsReportedCanStillBeStopped() throws InterruptedException {
        List<Integer> timeouts = new CopyOnWriteArrayList<>();
        CountDownLatch reporting = new CountDownLatch(1), restarted = new CountDownLatch(1);
        SdkBleTimer timers = new SdkBleTimer("timers") {
            @Override public void onTimeOutReached(int id) {
                timeouts.add(id);
                reporting.countDown();
                try { restarted.await(); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
        };
        timers.startTimer(0, 10);
        reporting.await();
        timers.stopTimer(0);
        timers.startTimer(0, 100);
        restarted.countDown();
        Thread.sleep(30);
        timers.stopTimer(0);
        Thread.sleep(150);
        assertEquals(List.of(0), timeouts);
    }

    /** The vehicle CAR-7's advertisement: its name, then TX power and BLE version 8.2. */
    private static final byte[] CAR_7 = TypeConverter.hexStringToByteArray("06094341522d37" + "020afc" + "05ffffff0802");

    private static Scan.OtaScanCallback scanListener(List<Object> heard) {
        return new Scan.OtaScanCallback() {
            @Override public void onDeviceFound(BluetoothDevice device, int rssi, int txPower, float bleVersion) { heard.add("found"); }
            @Override public void onDeviceNotFound() { heard.add("not found"); }
            @Override public void onScanStopped() { heard.add("stopped"); }
            @Override public void onScanFailed(int errorCode) { heard.add("failed " + errorCode); }
        };
    }

    private static BluetoothDevice car7() {
        BluetoothAdapter.getDefaultAdapter().enable();
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:46");
    }

    @Test
    public void aKitKatScanReportsTheVehicleOnceWhenItsAdvertisementComesTwice() {
        List<Object> heard = new ArrayList<>();
        ScanKitKatImpl scan = new ScanKitKatImpl(RuntimeEnvironment.getApplication(), scanListener(heard));
        BluetoothDevice device = car7();
        assertTrue(scan.scan("CAR-7", true, 0));
        scan.onLeScan(device, -60, CAR_7);
        scan.onLeScan(device, -60, CAR_7);
        assertEquals(List.of("stopped", "found"), heard);
    }

    @Test
    public void aLollipopScanReportsTheVehicleOnceWhenALateResultFollows() {
        List<Object> heard = new ArrayList<>();
        BluetoothDevice device = car7();
        ScanLollipopImpl scan = new ScanLollipopImpl(RuntimeEnvironment.getApplication(), scanListener(heard));
        assertTrue(scan.scan("CAR-7", true, 2));
        ScanCallback platform = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(CAR_7), -60, 0);
        platform.onScanResult(1, result);
        platform.onScanResult(1, result);
        assertEquals(List.of("stopped", "found"), heard);
    }

    private static void pass(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Reads the vehicle's software versions, adding what is read to read. */
    private static GattCharacteristicReadOperation readVersions(BluetoothDevice device, List<String> read) {
        return new GattCharacteristicReadOperation(device, OtaBleService.MAIN_SERVICE_UUID, OtaBleService.MAIN_SOFTWARE_VERSION_UUID,
                bytes -> read.add(TypeConverter.byteArrayToHexString(bytes)));
    }

    @Test
    public void aSecondVehicleConnectsWhileTheFirstStaysConnected() throws InterruptedException {
        GattManager gatts = new GattManager(RuntimeEnvironment.getApplication());
        Vehicle first = new Vehicle(null, 70, "CAR-7"), second = new Vehicle(null, 80, "CAR-8");
        first.inRange(true);
        second.inRange(true);
        List<String> read = new ArrayList<>();
        gatts.queue(readVersions(first.device, read));
        pass(200);
        gatts.queue(readVersions(second.device, read));
        pass(200);
        assertEquals(List.of("0c010802", "0c010802"), read);
    }

    @Test
    public void theLateAnswerOfAnOperationThatTimedOutLeavesTheNextOneItsOwn() throws InterruptedException {
        GattManager gatts = new GattManager(RuntimeEnvironment.getApplication());
        Vehicle vehicle = new Vehicle(null, 70, "CAR-7");
        vehicle.inRange(true);
        List<String> read = new ArrayList<>();
        gatts.queue(readVersions(vehicle.device, read));
        pass(200);
        gatts.queue(new GattCharacteristicWriteOperation(vehicle.device, OtaBleService.MAIN_SERVICE_UUID, OtaBleService.MAIN_SOFTWARE_VERSION_UUID, new byte[] {1}, null));
        gatts.cancelCurrentOperationBundle(); // what the write's timeout does before its answer comes
        gatts.queue(readVersions(vehicle.device, read));
        pass(100);
        assertEquals(List.of("0c010802", "0c010802"), read);
    }

    @Test
    public void aConnectionLeftWithoutServicesIsClosedWhenTheDeviceIsConnectedAgain() {
        GattManager gatts = new GattManager(RuntimeEnvironment.getApplication());
        BluetoothDevice device = car7();
        gatts.queue(readVersions(device, new ArrayList<>()));
        gatts.cancelCurrentOperationBundle(); // what the read's timeout does while the link stays silent
        gatts.queue(readVersions(device, new ArrayList<>()));
        List<BluetoothGatt> opened = shadowOf(device).getBluetoothGatts();
        assertEquals(2, opened.size());
        assertTrue(shadowOf(opened.get(0)).isClosed());
    }

    @Test
    public void aConnectingOrDisconnectingStateIsTakenInStride() {
        GattManager gatts = new GattManager(RuntimeEnvironment.getApplication());
        BluetoothDevice device = car7();
        gatts.queue(readVersions(device, new ArrayList<>()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTING);
    }

    @Test
    public void readingTheRssiStartsAgainRightAfterItWasStopped() throws InterruptedException {
        car7();
        new Vehicle(null, 70, "CAR-7").inRange(true);
        BleManager manager = new BleManager(Robolectric.buildService(CalleBexService.class).get(), "CAR-7", null);
        manager.connect(null);
        for (int i = 0; i < 100 && manager.getBluetoothState() != BluetoothState.CONNECTED; i++) pass(10);
        List<Object> heard = new CopyOnWriteArrayList<>();
        SdkReadRssiCallback rssi = new SdkReadRssiCallback() {
            @Override public void onRssiRead(int rssi, int txPower) { heard.add("rssi"); }
            @Override public void onSdkBleError(BleError bleError) { heard.add(bleError); }
        };
        manager.readRssi(rssi);
        manager.stopReadRssi();
        manager.readRssi(rssi);
        pass(100);
        manager.stopReadRssi();
        assertTrue(heard.toString(), heard.contains("rssi") && heard.stream().noneMatch(BleError.class::isInstance));
    }
}
