package com.dralatec.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.elsatec.eccoboxlib.R;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The key box in radio range: its advertisement, with the name in R.string.DeviceName and its MAC
 * address, waits in the phone's BLE scanner for the tree's ScanEccoBox to find.
 */
public final class KeyBox {
    public static final String MAC = "D4:36:39:6A:10:01";

    public static void inRange() {
        String name = RuntimeEnvironment.getApplication().getString(R.string.DeviceName);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement(MAC, name));
    }

    /** A box's advertisement: its complete local name, heard at -60 dBm. */
    public static ScanResult advertisement(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
    }
}
