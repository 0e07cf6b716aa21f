/*
 * Checks that ScanEccoBox's timed Bluetooth LE scan drops repeated addresses. Advertisements are
 * fed to the scan callback registered with Robolectric's scanner. When the main looper reaches the
 * end of the scan period, the listener gets a response code and the kept results in the order they
 * arrived.
 */
package com.elsatec.eccoboxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContextWrapper;
import android.os.Looper;

import com.dralatec.host.KeyBox;
import com.elsatec.eccoboxlib.EBResponseListener.ScanResponseListner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanEccoBoxTest {

    /**
     * Serves as both a context over the application and the scan listener given to ScanEccoBox.
     * code starts at -1, so a scan that never answers stays visible.
     */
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

    @Test
    public void scanKeepsTheFirstResultPerAddressInArrivalOrderAndReportsOne() {
        // The device name from resources, which the box advertisements below carry.
        String name = RuntimeEnvironment.getApplication().getString(R.string.DeviceName);
        BluetoothAdapter.getDefaultAdapter().enable();
        // Queued before the scan, under another name; the expected list shows it is not reported.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(KeyBox.advertisement("AA:00:00:00:00:03", "Other"));
        Listener listener = new Listener();

        new ScanEccoBox(listener).ScanEBDevice(1000);
        // Advertisements heard while scanning, in this order.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        // 02 arrives twice; only its first result is kept, ahead of 01.
        for (String mac : new String[] {"AA:00:00:00:00:02", "AA:00:00:00:00:01", "AA:00:00:00:00:02"}) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, KeyBox.advertisement(mac, name));
        }
        // Moving the main looper on 1000 ms reaches the end of the scan period, so the listener is
        // answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, listener.code);
        assertEquals(List.of("AA:00:00:00:00:02", "AA:00:00:00:00:01"), listener.addresses);
    }
}
