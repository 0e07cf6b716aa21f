/*
 * Forwards only one adapter state change, the switch to off, to the single listener given at
 * construction.
 */
package com.callebex.sdk.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the listener when the Bluetooth adapter has been switched off.
 */
public class BleStateReceiver extends BroadcastReceiver {
    private final BleStateListener bleStateListener;

    public BleStateReceiver(BleStateListener bleStateListener) {
        this.bleStateListener = bleStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action and the new state are both checked; a missing state extra defaults to ERROR,
        // so it never counts as off, and the turning-off, turning-on and on states are ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
            bleStateListener.onBluetoothOff();
        }
    }
}
