/*
 * Runs a timed Bluetooth LE scan and reports the outcome to the `Context`, which must also
 * implement `ScanResponseListner`. `ScanEBDevice` filters by the advertised name from a string
 * resource, and `ScanSpecficEBDevice` filters by one device address. Each entry point clears the
 * results, enables the adapter, builds low-latency settings and one filter, then calls
 * `setScanning(true)`. That starts the scan and posts a delayed stop. The stop deduplicates what
 * `scanCallback` collected and calls the listener with 1 if anything was found and 0 otherwise.
 * The scanner, filters, settings and result list are fields overwritten on every call, so scans
 * that overlap share them.
 */
package com.elsatec.eccoboxlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.elsatec.eccoboxlib.EBResponseListener.ScanResponseListner;

import java.util.ArrayList;
import java.util.List;

public class ScanEccoBox {

    private Context context;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private List<ScanResult> scanResults;
    private int scanPeriod;
    private ScanResponseListner scanResponseListner;

    public ScanEccoBox(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        scanResults = new ArrayList<>();
        // The cast throws `ClassCastException` during construction if the context does not
        // implement `ScanResponseListner`.
        scanResponseListner = (ScanResponseListner) context;
    }

    private void startScanning(int scanPeriod) {
        // Clearing also empties the list the listener received from the previous scan, because
        // that list is this field.
        scanResults.clear();
        this.scanPeriod = scanPeriod;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // `enable()` only starts turning the adapter on, so the scanner obtained right after may
        // be null.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();


        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        filters = new ArrayList<>();

        // Matches only devices advertising exactly this name.
        String filterName = context.getResources().getString(R.string.DeviceName);
        filters.add(new ScanFilter.Builder().setDeviceName(filterName).build());

        setScanning(true);
    }

    private void setScanning(final boolean enable) {

        if (enable) {

            // While the adapter is still turning on it has no scanner yet: nothing is found.
            if (mLEScanner == null) {
                // An unavailable scanner is reported with code 0 and an empty list, exactly like a
                // scan that found nothing.
                scanResponseListner.ScanResponse(0, scanResults);
                return;
            }

            // A Handler built without a Looper binds to the calling thread's Looper, so the scan
            // must start on a thread that has one; the stop runs scanPeriod ms later, e.g. 5000
            // for five seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // `stopScan` must receive the same callback instance passed to `startScan`,
                    // which is why the callback is a single field.
                    mLEScanner.stopScan(scanCallback);

                    if (!scanResults.isEmpty()) {
                        removeDuplicateResults();
                        // Code 1 means at least one distinct device address was seen.
                        scanResponseListner.ScanResponse(1, scanResults);
                    } else {
                        scanResponseListner.ScanResponse(0, scanResults);
                    }

                }
            }, scanPeriod);

            // The stop is posted before the scan starts. Both steps happen on the calling thread,
            // and the callback fills `scanResults` until the stop runs.
            mLEScanner.startScan(filters, settings, scanCallback);
        } else {
            mLEScanner.stopScan(scanCallback);
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each advertisement received appends an entry, so one device can appear many times
            // before deduplication.
            scanResults.add(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Keeps the first result for each device address and preserves their order, then replaces the
     * field with the new list. Example: A, B, A again becomes A, B.
     */
    private void removeDuplicateResults() {

        if (!scanResults.isEmpty()) {

            List<ScanResult> removedDuplicateList = new ArrayList<>();

            for (int i = 0; i < scanResults.size(); i++) {
                BluetoothDevice device = scanResults.get(i).getDevice();

                boolean duplicate = false;
                for (int j = 0; j < removedDuplicateList.size(); j++) {
                    // Only the flag matters, so the comparison keeps running after a match.
                    if (removedDuplicateList.get(j).getDevice().getAddress().equals(device.getAddress())) {
                        duplicate = true;
                    }
                }
                if (!duplicate)
                    removedDuplicateList.add(scanResults.get(i));
            }

            scanResults = removedDuplicateList;
        }

    }

    /**
     * Scans by the device name from resources for `scanPeriod` milliseconds.
     */
    public void ScanEBDevice(int scanPeriod) {

        startScanning(scanPeriod);
    }

    public void ScanSpecficEBDevice(String macAddress, int scanPeriod) {

        scanResults.clear();
        this.scanPeriod = scanPeriod;

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Unlike `startScanning`, this calls `enable()` without checking whether the adapter is
        // already on.
        bluetoothAdapter.enable();

        mLEScanner = bluetoothAdapter.getBluetoothLeScanner();


        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        filters = new ArrayList<>();


        // `ScanFilter.Builder` throws `IllegalArgumentException` if the address is not a valid
        // colon-separated form with upper-case hex digits.
        filters.add(new ScanFilter.Builder().setDeviceAddress(macAddress).build());

        setScanning(true);
    }

}
