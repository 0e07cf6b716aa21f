/*
 * Searches for one BLE device by advertised name with the Nordic compatibility scanner, and
 * reports the outcome to a Scan.OtaScanCallback. scan starts the scanner and, for a limited scan,
 * a timeout timer; each result goes through processResult, where a case-insensitive name match
 * stops the scan and reports the device. Each stop runs the private stopScan, then
 * scanDevice(false), then onCycleEnd, which chooses onDeviceNotFound, onScanFailed or
 * onScanStopped from the flags. The flags and timer are shared by the caller, the Timer thread and
 * the scan callbacks; scan, the public stopScan, the timer and a match change them under locker.
 */
package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.ble.parser.AdvertisementPacketParser;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scan functions for Lighter Scan mode.
 *
 */
public class ScanImpl extends ScanCallback implements Scan {
    private static final String TAG = "ScanImpl";
    /**
     * Milliseconds a limited scan runs before the timer stops it; with no match by then the
     * listener gets onDeviceNotFound.
     */
    private static final int TIME_OUT_SCANNING = 10000; // 10 seconds.

    private final BluetoothLeScannerCompat scanner;

    /**
     * Target compared ignoring case with each advertised name; when null, no result matches.
     */
    private String deviceName;
    private boolean isScanning = false;
    /**
     * Set by scan for a limited scan; while set, the public stopScan refuses, so only the timer, a
     * match or a scan failure ends it.
     */
    private boolean isScanLimited = false;
    /**
     * Set by a match just before stopping, which steers onCycleEnd to onScanStopped instead of
     * onDeviceNotFound.
     */
    private boolean isDeviceFound = false;
    private int scanMode;
    private Timer timer;

    /**
     * Guards the scan flags and timer against the caller, the Timer thread and the scanner
     * callbacks.
     */
    private final Object locker = new Object();
    private final Scan.OtaScanCallback otaScanCallback;

    public ScanImpl(Scan.OtaScanCallback otaScanCallback) {
        scanner = BluetoothLeScannerCompat.getScanner();
        this.otaScanCallback = otaScanCallback;
    }

    /**
     * Returns false and changes nothing if a scan is running. Otherwise it records target and
     * mode, arms the timeout for a limited scan and starts the scanner, all under locker so that
     * two calls cannot both start.
     */
    @Override
    public boolean scan(String deviceName, boolean isLimited, int scanMode) {
        synchronized (locker) {
            if (!isScanning) {
                OtaLogger.log(android.util.Log.VERBOSE, TAG, "scan for device " + deviceName + " with " + (isLimited ? "limited time" : "unlimited time"));

                isScanning = true;
                isScanLimited = isLimited;
                this.deviceName = deviceName;
                this.scanMode = scanMode;
                isDeviceFound = false;

                if (isScanLimited) {
                    startTimer();
                }

                scanDevice(true, null);
            } else {
                OtaLogger.log(android.util.Log.WARN, TAG, "Already scanning for device " + this.deviceName);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false when nothing is scanning, or when the private stopScan refuses because the
     * scan is limited.
     */
    @Override
    public boolean stopScan() {
        synchronized (locker) {
            if (isScanning) {
                return stopScan(false, null);
            } else {
                OtaLogger.log(android.util.Log.WARN, TAG, "Can't stop scanning as scan already stopped");
                return false;
            }
        }
    }

    private void startTimer() {
        timer = new Timer();
        // Setup delay until time_out
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs once on the Timer's own thread after the timeout, under the lock and only
                // while still scanning, so a match at the same time cannot make both report.
                synchronized (locker) {
                    if (isScanLimited && isScanning) {
                        OtaLogger.log(android.util.Log.DEBUG, TAG, "Timer stop for scanning");
                        stopScan(true, null);
                    }
                }
            }
        }, TIME_OUT_SCANNING);
    }

    /**
     * Cancelling the Timer drops the pending timeout; the task also re-checks isScanning, so a run
     * already under way does nothing after a stop.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stopping calls onCycleEnd right after clearing isScanning, so each stop that reaches here
     * produces one listener callback.
     */
    private void scanDevice(boolean enable, final Integer errorCode) {
        OtaLogger.log(android.util.Log.INFO, TAG, enable ? "Start scan" : "Stop scan");

        if (enable) {
            isScanning = true;
            // The caller's scan mode, with report delay 0, delivers each advertisement at once
            // through onScanResult, not in batches.
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .setReportDelay(0)
                    .build();
            // A filter built with no criteria matches every advertiser; the name check happens in
            // processResult.
            final List<ScanFilter> filters = new ArrayList<>();
            filters.add(
                    new ScanFilter.Builder()
                            .build());
            scanner.startScan(filters, settings, this);
        } else {
            isScanning = false;
            scanner.stopScan(this);
            onCycleEnd(errorCode);
        }
    }

    /**
     * The name compared comes from the advertisement's scan record, so results with no record or
     * no advertised name are dropped with a warning.
     */
    private void processResult(ScanResult result) {
        if (result == null) {
            Log.w(TAG, "processResult, cannot process null result");
            return;
        }

        Log.v(TAG, "processResult: " + result.toString());

        if (result.getScanRecord() == null) {
            Log.w(TAG, "processResult, cannot process null scan record");
            return;
        }

        if (result.getScanRecord().getDeviceName() == null) {
            Log.w(TAG, "processResult, cannot process null device name");
            return;
        }

        if ((deviceName != null) && deviceName.equalsIgnoreCase(result.getScanRecord().getDeviceName())) {
            Log.i(TAG, "processResult: Device match " + result.toString());

            // Stopping before the device is reported means onCycleEnd sees isDeviceFound true. The
            // listener therefore gets onScanStopped first, then onDeviceFound, and never
            // onDeviceNotFound for a limited scan. Under the lock, a match after the scan has
            // ended (the timeout, or a repeated result) reports nothing.
            synchronized (locker) {
                if (!isScanning) {
                    return;
                }
                isDeviceFound = true;
                stopScan(true, null);
            }

            // Runs after the lock is released; tx power and version are decoded from the raw
            // advertisement bytes.
            final byte[] advertisement = result.getScanRecord().getBytes();
            final int txPower = AdvertisementPacketParser.decodeTxPower(advertisement);
            final float version = AdvertisementPacketParser.decodeVersion(advertisement);
            otaScanCallback.onDeviceFound(result.getDevice(), result.getRssi(), txPower, version);
        } else {
            Log.v(TAG, "processResult: Device does not match " + result.toString());
        }
    }

    /**
     * ignoreScanLimit lets the timeout, a match or a failure end a limited scan. errorCode is
     * non-null only from onScanFailed and is passed on to onCycleEnd.
     */
    private boolean stopScan(boolean ignoreScanLimit, final Integer errorCode) {
        if (isScanLimited && !ignoreScanLimit) {
            OtaLogger.log(android.util.Log.WARN, TAG, "Can't stop scanning as scan is started with limited time");
            return false;
        }
        OtaLogger.log(android.util.Log.VERBOSE, TAG, "Stop scanning");
        stopTimer();
        isScanning = false;
        scanDevice(false, errorCode);
        return true;
    }

    /**
     * A limited scan with no match reports onScanFailed if a stop carried an error code, else
     * onDeviceNotFound. Any other ended scan, including a limited one that matched, reports
     * onScanStopped and drops any error code.
     */
    private void onCycleEnd(final Integer errorCode) {
        // case: limited scan cycle ended
        if (isScanLimited && !isScanning && !isDeviceFound) {
            OtaLogger.log(android.util.Log.DEBUG, TAG, "Limited scan cycle ended!");
            // Only this branch clears isScanLimited; after a match it stays set until the next
            // scan overwrites it.
            isScanLimited = false;
            if (errorCode != null) {
                otaScanCallback.onScanFailed(errorCode);
            } else {
                otaScanCallback.onDeviceNotFound();
            }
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

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        OtaLogger.log(android.util.Log.DEBUG, TAG, "onScanResult with single result");
        processResult(result);
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        // Results are matched in turn; after one matches, isScanning is false and later ones
        // return under the lock without reporting.
        OtaLogger.log(android.util.Log.DEBUG, TAG, "onBatchScanResults with " + results.size() + " result(s)");
        for (ScanResult result : results)
            processResult(result);
    }

    /**
     * Forces the stop even for a limited scan, so a limited scan's listener gets onScanFailed with
     * this code and an unlimited one gets onScanStopped.
     */
    @Override
    public void onScanFailed(final int errorCode) {
        Log.e(TAG, "LE Scan Failed: " + errorCode);
        stopScan(true, errorCode);
    }
}
