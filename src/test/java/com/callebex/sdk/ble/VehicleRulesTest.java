package com.callebex.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.csm.EventByte;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.DoorsState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The rules the vehicle actions rest on: event decoding, synthesis validity and the timeouts. */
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
}
