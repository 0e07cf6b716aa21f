package com.elsatec.eccoboxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.os.Looper;

import com.elsatec.eccoboxlib.EBResponseListener.ScanResponseListner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanEccoBoxTest {

    static class Listener extends ContextWrapper implements ScanResponseListner {
        int code = -1;
        final List<String> addresses = new ArrayList<>();

        Listener() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void ScanResponse(int code, List<ScanResult> results) {
            this.code = code;
            for (ScanResult result : results) addresses.add(result.getDevice().getAddress());
        }
    }

    private static ScanResult advertisement(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
    }

    private static void inRange(ScanResult... results) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        for (ScanResult result : results) shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    @Test
    public void scanKeepsTheFirstResultPerAddressInArrivalOrderAndReportsOne() {
        String name = RuntimeEnvironment.getApplication().getString(R.string.DeviceName);
        inRange(advertisement("AA:00:00:00:00:03", "Other"));
        Listener listener = new Listener();

        new ScanEccoBox(listener).ScanEBDevice(1000);
        // Advertisements heard while scanning, in this order.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        for (String mac : new String[] {"AA:00:00:00:00:02", "AA:00:00:00:00:01", "AA:00:00:00:00:02"}) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(mac, name));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, listener.code);
        assertEquals(List.of("AA:00:00:00:00:02", "AA:00:00:00:00:01"), listener.addresses);
    }

    @Test
    public void scanByAddressFindsOnlyThatBoxAndReportsZeroWithoutIt() {
        inRange(advertisement("AA:00:00:00:00:01", "Box"), advertisement("AA:00:00:00:00:02", "Box"));
        Listener found = new Listener();
        new ScanEccoBox(found).ScanSpecficEBDevice("AA:00:00:00:00:02", 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, found.code);
        assertEquals(List.of("AA:00:00:00:00:02"), found.addresses);

        Listener missing = new Listener();
        new ScanEccoBox(missing).ScanSpecficEBDevice("AA:00:00:00:00:09", 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, missing.code);
        assertEquals(List.of(), missing.addresses);
    }
}
