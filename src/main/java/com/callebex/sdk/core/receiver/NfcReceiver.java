/*
 * Turns the NFC events held in storage into vehicle syntheses when a broadcast arrives, calling
 * the listener once per event. Each broadcast reads the events and the raw synthesis from
 * NfcStorage, converts the synthesis once, then stamps each event's door state, operation and
 * action id onto that object. The key attached to results is looked up at construction and can be
 * swapped later through setKey.
 */
package com.callebex.sdk.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.service.KeyService;
import com.callebex.sdk.nfc.NfcStorage;
import com.callebex.sdk.service.object.SyncState;

import java.util.List;

/**
 * This class is used to know when we received an action from the NFC key.<br>
 *
 */
public class NfcReceiver extends BroadcastReceiver {

    private final NfcStorage nfcStorage;
    private final NfcListener nfcListener;
    /**
     * When null, syntheses are passed on without a key or vehicle.
     */
    private Key key;

    /**
     * Create an instance of NfcReceiver.<br>
     *
     * @param nfcStorage    NFC keys storage
     * @param nfcListener   NFC keys listener
     */
    public NfcReceiver(NfcStorage nfcStorage, NfcListener nfcListener) {
        this.nfcStorage = nfcStorage;
        this.nfcListener = nfcListener;
        this.key = new KeyService().findUsedKey();
    }

    public void setKey(Key key) {
        this.key = key;
    }

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        List<EventValue> eventValues = nfcStorage.getEventValues();
        Synthesis synthesis = nfcStorage.getSynthesis();
        // Converted once per broadcast, so every event in the loop updates and passes this same
        // instance.
        VehicleSynthesis vehicleSynthesis = CsmConverter.synthesisConverter(synthesis);
        for (EventValue eventValue : eventValues) {
            if (vehicleSynthesis != null) {
                // Each event overwrites these fields, so after the loop the object holds the last
                // event's values.
                vehicleSynthesis.setDoorsState(CsmConverter.doorsStateConverter(synthesis, eventValue.getEventByte()));
                vehicleSynthesis.setOperationCode(CsmConverter.getOtaOperation(eventValue.getEventByte()));
                vehicleSynthesis.setOperationState(CsmConverter.getOtaState(eventValue.getEventByte()));
                vehicleSynthesis.setSyncState(SyncState.NEW);
                vehicleSynthesis.setRawSynthesis(synthesis.getRawSynthesis());
                vehicleSynthesis.setActionId(eventValue.getActionId());
                if (key != null) {
                    vehicleSynthesis.setVehicle(key.getVehicle());
                    vehicleSynthesis.setKey(key);
                }
            }
            // Called even when the conversion gave null, so the listener still gets every event.
            nfcListener.onNfcAction(eventValue, vehicleSynthesis);
        }
    }
}
