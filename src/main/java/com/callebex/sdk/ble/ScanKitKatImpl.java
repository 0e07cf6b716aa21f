/*
 * Searches for one BLE device by advertised name with the legacy BluetoothAdapter LE scan, this
 * object serving as the scan callback, and reports to a Scan.OtaScanCallback. scan starts the
 * adapter scan and, when limited, a timeout timer; onLeScan decodes each advertisement, and a
 * case-insensitive name match stops the scan and then reports the device. Each stop runs through
 * stopScan, scanDevice(false) and onCycleEnd, which chooses onDeviceNotFound or onScanStopped. The
 * flags and timer are changed under locker, shared by the caller, the Timer thread and the adapter
 * callback.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.callebex.sdk.ble.parser.AdvertisementPacketParser;
import com.callebex.sdk.core.tool.OtaLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Scan functions for Lighter Scan mode.
 * 
 */
public class ScanKitKatImpl implements Scan, BluetoothAdapter.LeScanCallback {
	private static final String TAG = "ScanKitKatImpl";
	/**
	 * After this many milliseconds a limited scan with no match ends in onDeviceNotFound.
	 */
	private static final int TIME_OUT_SCANNING = 6000;

	private final BluetoothAdapter bluetoothAdapter;

	private String deviceName;
	private boolean isScanning = false;
	private boolean isScanLimited = false;
	private boolean isDeviceFound = false;
	private Timer timer;

	/**
	 * Guards the flags and timer against the caller, the Timer thread and onLeScan.
	 */
	private final Object locker = new Object();
	private final Scan.OtaScanCallback otaScanCallback;

	public ScanKitKatImpl(Context context, Scan.OtaScanCallback otaScanCallback) {
		this.otaScanCallback = otaScanCallback;

		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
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
	 * ignoreScanLimit is true for the timeout and for a match, the two ways a limited scan ends
	 * here.
	 */
	private boolean stopScan(boolean ignoreScanLimit) {
		if (isScanLimited && !ignoreScanLimit) {
			OtaLogger.log(android.util.Log.WARN, TAG, "Can't stop scanning as scan is started with limited time");
			return false;
		}
		OtaLogger.log(android.util.Log.VERBOSE, TAG, "Stop scanning");
		stopTimer();
		isScanning = false;
		scanDevice(false);
		return true;
	}

	/**
	 * The same object passed to startLeScan is passed to stopLeScan; stopping also calls
	 * onCycleEnd, which gives the listener its one callback for the cycle.
	 */
	private void scanDevice(boolean enable) {
		OtaLogger.log(android.util.Log.INFO, TAG, enable ? "Start scan" : "Stop scan");
		if (enable) {
			isScanning = true;
			bluetoothAdapter.startLeScan(this);
		} else {
			isScanning = false;
			bluetoothAdapter.stopLeScan(this);
			onCycleEnd();
		}
	}

	// scan timer
	private void startTimer() {
		timer = new Timer();
		// Setup delay until time_out
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Under the lock, and only while still scanning, so a match stopping the scan at the
				// same time cannot make both report.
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

	// LeScanCallback - handling scan result
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		// A null device is only logged. The name is decoded from the raw scan record, and a null
		// or non-matching name is ignored.
		OtaLogger.log(android.util.Log.DEBUG, TAG, "Scan result: " + (device != null && device.getAddress() != null ? device.getAddress() : "Unknown address"));

		if (device != null) {
			final int txPower = AdvertisementPacketParser.decodeTxPower(scanRecord);
			final float version = AdvertisementPacketParser.decodeVersion(scanRecord);
			final String scannedName = AdvertisementPacketParser.decodeDeviceName(scanRecord);

			OtaLogger.log(android.util.Log.DEBUG, TAG, "Device name: " + scannedName + ", txPower:" + txPower + ", version: " + version);
			// equalsIgnoreCase returns false for a null deviceName, so with no target nothing
			// matches.
			if ((scannedName != null) && scannedName.equalsIgnoreCase(deviceName)) {
				// Stopping first makes onCycleEnd fire onScanStopped before onDeviceFound reaches
				// the listener. Under the lock, a match after the scan has ended (the timeout, or
				// a repeated advertisement) reports nothing.
				synchronized (locker) {
					if (!isScanning) {
						return;
					}
					isDeviceFound = true;
					stopScan(true);
				}
				// Called after the lock is released, with the rssi and the values decoded above.
				otaScanCallback.onDeviceFound(device, rssi, txPower, version);
			}
		}
	}

	/**
	 * A limited scan with no match reports onDeviceNotFound; any other stop, including a limited
	 * scan that matched, reports onScanStopped.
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
