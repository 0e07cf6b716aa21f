/*
 * Searches for one BLE device by advertised name with the platform BluetoothLeScanner and reports
 * to a Scan.OtaScanCallback. scan stores the target, builds settings from the caller's scan mode
 * and arms a timeout for a limited scan; results reach an inner ScanCallback whose processResult
 * stops the scan on a case-insensitive name match and then reports the device. Normal stops run
 * through stopScan, scanDevice(false) and onCycleEnd, which picks onDeviceNotFound or
 * onScanStopped, while a scan failure reports onScanFailed directly. The flags, timer and callback
 * are changed under locker and shared by the caller, the Timer thread and the platform callbacks.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.callebex.sdk.ble.parser.AdvertisementPacketParser;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scan functions for Lighter Scan mode.
 * 
 */
public class ScanLollipopImpl implements Scan {
    private static final String TAG = "ScanLollipopImpl";
    private static final int TIME_OUT_SCANNING = 6000;

    /**
     * Refreshed from the adapter on each start and stop; the stop path uses it only to check that
     * a scanner exists.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Created lazily by getScanCallback and cleared after each stop; the stop must pass the
     * instance that started the scan.
     */
    private ScanCallback scanCallback;

    /**
     * One filter with no criteria, which matches every advertiser; the name check is done in
     * processResult.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;

    private String deviceName;
    private boolean isScanning = false;
    private boolean isScanLimited = false;
    private Timer timer;
    private boolean isDeviceFound = false;

    private final Object locker = new Object();

    private final Scan.OtaScanCallback otaScanCallback;

    public ScanLollipopImpl(Context context, Scan.OtaScanCallback otaScanCallback) {
        this.otaScanCallback = otaScanCallback;

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Only stored here; scanDevice fetches the scanner again before each use.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        initializeScanFilters();
    }

    private void initializeScanFilters() {
        final ScanFilter filter = new ScanFilter.Builder().build();
        scanFilters = new ArrayList<ScanFilter>();
        scanFilters.add(filter);
    }

    @Override
    public boolean scan(String deviceName, boolean isLimited, int scanMode) {
        synchronized (locker) {
            if (!isScanning) {
                OtaLogger.log(android.util.Log.VERBOSE, TAG, "scan for device " + deviceName + " with " + (isLimited ? "limited time" : "unlimited time"));

                isScanning = true;
                isScanLimited = isLimited;
                this.deviceName = deviceName;
                isDeviceFound = false;
                // Rebuilt for each scan with the caller's mode; other settings keep the platform
                // defaults.
                scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();

                if (isScanLimited) {
                    startTimer();
                }

                scanDevice(true);
            } else {
                OtaLogger.log(android.util.Log.WARN, TAG, "Already scanning for device " + this.deviceName);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when idle, or when the scan is limited and so ends only by timeout, match or
     * failure.
     */
    @Override
    public boolean stopScan() {
        synchronized (locker) {
            if (isScanning) {
                return stopScan(false);
            } else {
                OtaLogger.log(android.util.Log.WARN, TAG, "Can't stop scanning as scan already stopped");
                return false;
            }
        }
    }

    /**
     * forceStop is true for the timeout and for a match, which may end a limited scan.
     */
    private boolean stopScan(boolean forceStop) {
        if (isScanLimited && !forceStop) {
            OtaLogger.log(android.util.Log.WARN, TAG, "Can't stop scanning as scan is started with limited time");
            return false;
        }
        OtaLogger.log(android.util.Log.VERBOSE, TAG, "Stop scanning");
        stopTimer();
        isScanning = false;
        scanDevice(false);
        return true;
    }

    private void scanDevice(boolean enable) {
        OtaLogger.log(android.util.Log.INFO, TAG, enable ? "Start scan" : "Stop scan");
        if (enable) {
            // The platform returns null for the scanner while Bluetooth is off; then no scan is
            // started.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner = scanner;
            if (scanner != null) {
                isScanning = true;
                scanner.startScan(scanFilters, scanSettings, getScanCallback());
            }
        } else {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner = scanner;
            // The platform stop is skipped when there is no scanner or the adapter is off; the
            // state is cleared and onCycleEnd runs either way.
            if ((bluetoothLeScanner != null) && (bluetoothAdapter.isEnabled()))
                scanner.stopScan(getScanCallback());
            isScanning = false;
            // Cleared only after the stop above, which needs the same instance; the next scan then
            // gets a new callback.
            scanCallback = null;
            onCycleEnd();
        }
    }

    /**
     * Returns the current callback, or creates one, so start and stop share an instance within a
     * cycle.
     */
    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    processResult(result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (ScanResult result : results) {
                        processResult(result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The scan did not start: scanning ends and the listener gets the error code.
                    Log.w(TAG, "LE Scan Failed: " + errorCode);
                    // This path skips onCycleEnd, so the listener gets onScanFailed for limited
                    // and unlimited scans alike; isScanLimited and scanCallback keep their values.
                    synchronized (locker) {
                        stopTimer();
                        isScanning = false;
                    }
                    // Called after the lock is released.
                    otaScanCallback.onScanFailed(errorCode);
                }

                // The name compared comes from the advertisement's scan record; results with no
                // record or advertised name are dropped silently.
                private void processResult(ScanResult result) {
                    if ((result == null) || (result.getScanRecord() == null) || result.getScanRecord().getDeviceName() == null)
                        return;

                    if ((deviceName != null) && deviceName.equalsIgnoreCase(result.getScanRecord().getDeviceName())) {
                        Log.d(TAG, "processResult: " + result.getScanRecord().getDeviceName());
                        // Stopping before reporting means onScanStopped reaches the listener
                        // before onDeviceFound. It also clears scanCallback. Under the lock, a
                        // result after the scan has ended (late, repeated, or the timeout) reports
                        // nothing.
                        synchronized (locker) {
                            if (!isScanning) {
                                return;
                            }
                            isDeviceFound = true;
                            stopScan(true);
                        }

                        // Runs after the lock is released; tx power and version are decoded from
                        // the raw advertisement bytes.
                        final byte[] advertisement = result.getScanRecord().getBytes();
                        final int txPower = AdvertisementPacketParser.decodeTxPower(advertisement);
                        final float version = AdvertisementPacketParser.decodeVersion(advertisement);
                        otaScanCallback.onDeviceFound(result.getDevice(), result.getRssi(), txPower, version);
                    }
                }
            };
        }
        return scanCallback;
    }

    // scan timer
    private void startTimer() {
        // Each limited scan gets a new Timer, and stopTimer cancels it to end its thread.
        timer = new Timer();
        // Setup delay until time_out
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs once on the Timer thread after TIME_OUT_SCANNING milliseconds, under the
                // lock and only while still scanning, so a match at the same time cannot make both
                // report.
                synchronized (locker) {
                    if (isScanLimited && isScanning) {
                        OtaLogger.log(android.util.Log.DEBUG, TAG, "Timer stop for scanning");
                        stopScan(true);
                    }
                }
            }
        }, TIME_OUT_SCANNING);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A limited scan with no match reports onDeviceNotFound and clears isScanLimited; any other
     * stop, including a matched limited scan, reports onScanStopped and resets isDeviceFound.
     */
    private void onCycleEnd() {
        // case: limited scan cycle ended
        if (isScanLimited && !isScanning && !isDeviceFound) {
            OtaLogger.log(android.util.Log.DEBUG, TAG, "Limited scan cycle ended!");
            isScanLimited = false;
            otaScanCallback.onDeviceNotFound();
        }
        // case: unlimited scan cycle ended
        else if (!isScanning) {
            OtaLogger.log(android.util.Log.DEBUG, TAG, "Unlimited scan cycle ended!");
            isDeviceFound = false;
            otaScanCallback.onScanStopped();
        } else {
            OtaLogger.log(android.util.Log.DEBUG, TAG, "Cycle ended but process still on!");
        }
    }
}
