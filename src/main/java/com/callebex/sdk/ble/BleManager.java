/*
 * Drives one Bluetooth LE unit over GATT: it scans for a device by name, connects, enables
 * notifications, writes action tokens, reads vehicle data, RSSI and software versions, and
 * exchanges secure clock challenges. Most public requests are handed to a single-thread executor
 * so they run one after another, and each becomes operations queued on the GattManager. Replies
 * come back through read and write callbacks, characteristic-change notifications and
 * connection-state events. A BluetoothState held in an AtomicReference gates most requests, and
 * the isOperationInProgress flag and the synthesis callback field let only one action and one
 * vehicle-data read run at a time. Most results are posted to a main-looper Handler, and each
 * callback getter falls back to a logging stub when no caller is registered.
 */
package com.callebex.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.callebex.sdk.ble.callback.SdkActionCallback;
import com.callebex.sdk.ble.callback.SdkBleErrorCallback;
import com.callebex.sdk.ble.callback.SdkBleListener;
import com.callebex.sdk.ble.callback.SdkConnectionCallback;
import com.callebex.sdk.ble.callback.SdkCsmDataCallback;
import com.callebex.sdk.ble.callback.SdkDisconnectionCallback;
import com.callebex.sdk.ble.callback.SdkReadRssiCallback;
import com.callebex.sdk.ble.callback.SdkRtcTimeCallback;
import com.callebex.sdk.ble.callback.SdkRtcTimeSetCallback;
import com.callebex.sdk.ble.callback.SdkScanningCallback;
import com.callebex.sdk.ble.callback.SdkSwVersionsCallback;
import com.callebex.sdk.ble.exception.BleException;
import com.callebex.sdk.ble.nordic.GattCharacteristicChangedCallback;
import com.callebex.sdk.ble.nordic.GattCharacteristicReadCallback;
import com.callebex.sdk.ble.nordic.GattCharacteristicWriteCallback;
import com.callebex.sdk.ble.nordic.GattConnectionStateChangedCallback;
import com.callebex.sdk.ble.nordic.GattManager;
import com.callebex.sdk.ble.nordic.GattOperationBundle;
import com.callebex.sdk.ble.nordic.GattRemoteRssiReadCallback;
import com.callebex.sdk.ble.nordic.operations.GattCharacteristicReadOperation;
import com.callebex.sdk.ble.nordic.operations.GattCharacteristicWriteOperation;
import com.callebex.sdk.ble.nordic.operations.GattDisconnectOperation;
import com.callebex.sdk.ble.nordic.operations.GattReadRemoteRssiOperation;
import com.callebex.sdk.ble.nordic.operations.GattSetNotificationOperation;
import com.callebex.sdk.ble.service.OtaBleService;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.csm.EventValue;
import com.callebex.sdk.csm.RtcTime;
import com.callebex.sdk.csm.VehicleAction;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.database.VirtualKey;
import com.callebex.sdk.service.KeycoreService;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import static com.callebex.sdk.core.tool.OtaLogger.log;
import static com.callebex.sdk.service.ble.enumerator.BleError.ALREADY_CONNECTED;
import static com.callebex.sdk.service.ble.enumerator.BleError.BLE_NOT_AVAILABLE;
import static com.callebex.sdk.service.ble.enumerator.BleError.BLUETOOTH_OFF;
import static com.callebex.sdk.service.ble.enumerator.BleError.NOT_CONNECTED;
import static com.callebex.sdk.service.ble.enumerator.BleError.OPERATION_ABORTED;
import static com.callebex.sdk.service.ble.enumerator.BleError.OPERATION_IN_PROGRESS;
import static com.callebex.sdk.service.ble.enumerator.BleError.UNAVAILABLE_FEATURE;
import static com.callebex.sdk.service.ble.enumerator.BluetoothState.CONNECTED;
import static com.callebex.sdk.service.ble.enumerator.BluetoothState.CONNECTING;
import static com.callebex.sdk.service.ble.enumerator.BluetoothState.DISCONNECTED;
import static com.callebex.sdk.service.ble.enumerator.BluetoothState.DISCONNECTING;
import static com.callebex.sdk.service.ble.enumerator.BluetoothState.SCANNING;

/**
 * Acts as its own GATT change listener, connection-state listener and scan callback, so
 * notifications, link events and scan results all land in the methods below and update the shared
 * fields.
 */
final public class BleManager implements GattCharacteristicChangedCallback, GattConnectionStateChangedCallback, Scan.OtaScanCallback {

    private static final String TAG = "BleManager";
    /**
     * Passed to every SdkBleSynthesisCallback that getVehicleData builds.
     */
    private final GoogleApiClient googleApiClient;
    /**
     * Every GATT operation in this class is queued here; it is built in the constructor from the
     * service context.
     */
    private GattManager mGattManager;
    /**
     * Handed to each scan as the name of the device to look for.
     */
    private String mBluetoothName;
    /**
     * Device kept from the last successful scan. connectToDevice and all queued operations target
     * it, and onDisconnected and reset clear it so the next connect scans again.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * The callback fields are volatile because they are written on the task executor and read from
     * other threads, such as the main thread or the thread delivering GATT callbacks.
     */
    private volatile SdkConnectionCallback mConnectionCallback;
    private volatile SdkScanningCallback mScanningCallback;
    /**
     * Non-null only while an action runs. Event-byte notifications are routed to it instead of the
     * listener, and checkActionCallback clears it.
     */
    private volatile SdkBleActionCallback mSdkBleActionCallback;
    /**
     * Non-null while a vehicle-data read runs. getVehicleData refuses a second read until
     * onVehicleData or onSynthesisError clears it.
     */
    private volatile SdkBleSynthesisCallback mSdkBleSynthesisCallback;
    private volatile SdkRtcTimeCallback mSdkRtcTimeCallback;
    private volatile SdkBleListener mBleListener;
    private volatile SdkDisconnectionCallback mDisconnectionCallback;
    /**
     * Also marks RSSI polling as busy: readRssi refuses to start while it is set, and stopReadRssi
     * clears it.
     */
    private SdkReadRssiCallback readRssiCallback;
    /**
     * Bound to the main looper, so user callbacks and state changes posted through it run on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as DISCONNECTED. After construction it changes only through setBluetoothState, so the
     * listener hears every transition.
     */
    private AtomicReference<BluetoothState> mBluetoothState = new AtomicReference<>();
    /**
     * This is true from claimServiceForAction until the action's last event or a disconnect.
     */
    private volatile AtomicBoolean isOperationInProgress = new AtomicBoolean();
    /**
     * Set by askRandomRtcTime. When true, a NEW_CHALLENGE reply is reported as revoked even if the
     * unit says its time is already set.
     */
    private boolean forceTimeSet = false;
    /**
     * Single thread, so the requests that use it run in the order they were made and never overlap
     * each other.
     */
    private Executor taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * txPower and bleVersion come from onDeviceFound. readRssi returns txPower with each reading
     * and refuses to poll while bleVersion is below 8.2.
     */
    private int txPower = 0;
    private float bleVersion = 0;
    private ScheduledExecutorService readRssiScheduler;
    /**
     * False while a queued RSSI read has not answered. The 500 ms poll then skips ticks instead of
     * queuing more reads.
     */
    private volatile boolean readRssiFinished = true;
    private Scan scan;
    /**
     * RSSI seen when the device was found, handed to the connection callback. It stays -1 until a
     * device has been found.
     */
    private int rssiBeforeConnection = -1;
    /**
     * Key of the latest action or data read. It is kept so the fallback synthesis callback can be
     * built with it.
     */
    private Key lastKey;

    /**
     * Only a KeycoreService context is accepted. Listeners for the event-byte and time-set
     * characteristics and for connection changes are registered here, before any device is known,
     * so connectToDevice only has to enable the notifications on the link.
     */
    public BleManager(Context context, String bluetoothName, GoogleApiClient googleApiClient) {
        if (context == null | !(context instanceof KeycoreService)) {
            throw new IllegalArgumentException("Trying to access internal method from OTA keys SDK, please use CalleBexService class as central point");
        }
        this.mBluetoothState.set(BluetoothState.DISCONNECTED);
        this.isOperationInProgress.set(false);
        this.googleApiClient = googleApiClient;
        this.mGattManager = new GattManager(context);
        mBluetoothName = bluetoothName;
        mGattManager.addCharacteristicChangeListener(OtaBleService.MAIN_EVENTBYTE_UUID, this);
        mGattManager.addCharacteristicChangeListener(OtaBleService.MAIN_TIMESET_UUID, this);
        mGattManager.setConnectionStateListener(1, this);
        this.readRssiScheduler = Executors.newSingleThreadScheduledExecutor();
        this.scan = new ScanImpl(this);
    }

    /**
     * Builds a new one-shot AsyncTask for each notification, because an AsyncTask instance can run
     * only once. The background step only drops incomplete data, and onPostExecute then dispatches
     * on the main thread.
     */
    private AsyncTask<QueueCharacteristic, Void, QueueCharacteristic> getCharacteristicChangedTask() {
        return new AsyncTask<QueueCharacteristic, Void, QueueCharacteristic>() {
            @Override
            protected synchronized QueueCharacteristic doInBackground(QueueCharacteristic... args) {
                QueueCharacteristic characteristic = args[0];
                if (characteristic != null && characteristic.getUuid() != null && characteristic.getValue() != null) {
                    return characteristic;
                }
                log(Log.ERROR, TAG, "returned characteristic is null !!");
                return null;
            }

            @Override
            protected void onPostExecute(final QueueCharacteristic characteristic) {
                if (characteristic == null) {
                    return;
                }
                log(Log.INFO, TAG, "Characteristic changed : " + TypeConverter.byteArrayToHexString(characteristic.getValue()));
                // Event bytes go to the running action's decoder when an action is active. With
                // none active, the event is treated as unsolicited and goes straight to the
                // listener.
                if (characteristic.getUuid().toString().equalsIgnoreCase(OtaBleService.MAIN_EVENTBYTE_UUID.toString())) {
                    EventValue eventValue = new EventValue(characteristic.getValue());
                    if (mSdkBleActionCallback != null) {
                        getSdkBleActionCallback().decodeEventValue(eventValue);
                    } else {
                        getBleCallback().onActionPerformed(eventValue);
                    }
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(OtaBleService.MAIN_TIMESET_UUID.toString())) {
                    RtcTime time = new RtcTime(characteristic.getValue());
                    // The reply to askRandomRtcTime arrives here. Example: a NEW_CHALLENGE with
                    // isTimeSet true and forceTimeSet false gives onRtcConfigured, while the same
                    // reply with forceTimeSet true gives onRtcTimeRevoked with the received
                    // RtcTime. A reply with any other action always counts as configured.
                    if (time.getAction() == RtcTime.Action.NEW_CHALLENGE && (!time.isTimeSet() || forceTimeSet)) {
                        getSdkRtcTimeCallback().onRtcTimeRevoked(time);
                    } else {
                        getSdkRtcTimeCallback().onRtcConfigured();
                    }
                }
            }
        };
    }

    /**
     * Errors here are only logged and never reach a caller. A false return from stopScan is turned
     * into OPERATION_IN_PROGRESS only so that the log shows nothing was scanning.
     */
    public void stopScanning() {
        try {
            checkBluetoothState();
            boolean isScanStopped = scan.stopScan();
            if (!isScanStopped) {
                throw new BleException(OPERATION_IN_PROGRESS, "Scanning is already stopped");
            }
        } catch (BleException e) {
            // With the adapter off, checkBluetoothState throws before stopScan has run, so the
            // scan is stopped here anyway.
            if (e.getBleError() == BLUETOOTH_OFF) {
                scan.stopScan();
            }
            log(Log.ERROR, TAG, "stopScanning : " + e.getBleError() + ", with message: " + e.getMessage());
        }
    }

    /**
     * Drops all ongoing state without calling any per-request callback. Only the state listener
     * hears the move to DISCONNECTED.
     */
    public synchronized void reset() {
        isOperationInProgress.set(false);
        scan.stopScan();
        // Read before the state is overwritten, because it chooses the second argument passed to
        // removeDevice.
        boolean isConnectedOrConnecting = (mBluetoothState.get() == CONNECTED || mBluetoothState.get() == CONNECTING);
        if (mBluetoothDevice != null) {
            mGattManager.removeDevice(mBluetoothDevice, !isConnectedOrConnecting);
            mBluetoothDevice = null;
        }
        setBluetoothState(DISCONNECTED);
    }

    public void scanForDevice(int scanMode, final SdkScanningCallback sdkScanningCallback) {
        // Public scans are unlimited; only connect uses the limited form.
        scan(scanMode, false, sdkScanningCallback);
    }

    /**
     * The adapter is checked first. Then CONNECTED is refused with ALREADY_CONNECTED, and
     * CONNECTING, SCANNING and DISCONNECTING are refused with OPERATION_IN_PROGRESS.
     */
    private void scan(int scanMode, boolean isLimited, final SdkScanningCallback sdkScanningCallback) {
        try {
            checkBluetoothState();
            // Stored before the state checks. An error still goes to the given callback through
            // raiseBleError.
            mScanningCallback = sdkScanningCallback;
            checkBluetoothStateNot(CONNECTED, ALREADY_CONNECTED);
            checkBluetoothStateNot(CONNECTING, OPERATION_IN_PROGRESS);
            checkBluetoothStateNot(SCANNING, OPERATION_IN_PROGRESS);
            checkBluetoothStateNot(DISCONNECTING, OPERATION_IN_PROGRESS);
            // SCANNING is set only when the scanner reports that it started. Results then arrive
            // in onDeviceFound, onDeviceNotFound or onScanFailed.
            if (scan.scan(mBluetoothName, isLimited, scanMode)) {
                setBluetoothState(SCANNING);
            }
        } catch (BleException e) {
            raiseBleError("scan", sdkScanningCallback, e);
        }
    }

    /**
     * Runs on the task executor. Errors reach the caller through onConnectionError on the main
     * thread with rssi -1, since no scan reading exists for them. DISCONNECTING is not refused
     * here, only by the scan path.
     */
    public void connect(final SdkConnectionCallback sdkConnectionCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothState();
                    checkBluetoothStateNot(CONNECTED, ALREADY_CONNECTED);
                    checkBluetoothStateNot(CONNECTING, OPERATION_IN_PROGRESS);
                    checkBluetoothStateNot(SCANNING, OPERATION_IN_PROGRESS);
                    // With no device kept, a limited scan runs first and onDeviceFound then
                    // connects. A device kept from an earlier scan is connected to directly.
                    if (mBluetoothDevice == null) {
                        // Low-latency scanning on Lollipop and later, low-power scanning before
                        // that.
                        int scanMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER;
                        scan(scanMode, true, new SdkScanningCallback() {
                            @Override
                            public void onDeviceFound() {
                                connectToDevice(sdkConnectionCallback);
                            }

                            @Override
                            public void onSdkBleError(final BleError bleError) {
                                // A scan failure during connect leaves the state DISCONNECTED and
                                // is reported to the connection caller as a connection error.
                                setBluetoothState(DISCONNECTED);
                                log(Log.DEBUG, TAG, "connect :: Raise error to lower level " + bleError);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkConnectionCallback.onConnectionError(-1, bleError);
                                    }
                                });
                            }
                        });
                    } else {
                        connectToDevice(sdkConnectionCallback);
                    }
                } catch (final BleException e) {
                    log(Log.WARN, TAG, "connect :: Raise error to lower level " + e.getBleError() + ", with message: " + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sdkConnectionCallback.onConnectionError(-1, e.getBleError());
                        }
                    });

                }
            }
        });
    }

    /**
     * Moves to CONNECTING and queues one bundle that enables notifications on the time-set and
     * event-byte characteristics of the main service. No separate connect call is made here.
     * CONNECTED is reached only when the GattManager reports onConnected, and a drop before that
     * is reported as CONNECTION_ERROR by onDisconnected.
     */
    private void connectToDevice(SdkConnectionCallback sdkConnectionCallback) {
        setBluetoothState(CONNECTING);
        mConnectionCallback = sdkConnectionCallback;
        GattOperationBundle gattOperationBundle = new GattOperationBundle();
        gattOperationBundle.addOperation(new GattSetNotificationOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                OtaBleService.MAIN_TIMESET_UUID, OtaBleService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID));
        gattOperationBundle.addOperation(new GattSetNotificationOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                OtaBleService.MAIN_EVENTBYTE_UUID, OtaBleService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID));
        mGattManager.queue(gattOperationBundle);
    }

    public void listenBleEvents(SdkBleListener sdkBleListener) {
        // Single listener for unsolicited events and state changes. Null makes the getter fall
        // back to the logging stub.
        mBleListener = sdkBleListener;
    }

    /**
     * Runs on the task executor. Only SCANNING and DISCONNECTED are refused, so disconnect also
     * cancels a pending connection and any running action before the link is closed.
     */
    public void disconnect(final SdkDisconnectionCallback sdkDisconnectionCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothState();
                    checkBluetoothStateNot(SCANNING, NOT_CONNECTED);
                    checkBluetoothStateNot(DISCONNECTED, NOT_CONNECTED);
                    // A pending connection is told it was aborted, along with the RSSI from the
                    // scan, and its callback is then forgotten.
                    if (mBluetoothState.get() == CONNECTING) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getSdkConnectionCallback().onConnectionError(rssiBeforeConnection, OPERATION_ABORTED);
                                mConnectionCallback = null;
                            }
                        });
                    }
                    stopReadRssi();
                    // The running action's bundle is cancelled, and its caller gets
                    // OPERATION_ABORTED with no more events expected.
                    if (isOperationInProgress.get()) {
                        mGattManager.cancelCurrentOperationBundle();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                getSdkBleActionCallback().onActionError(OPERATION_ABORTED, false);
                                mSdkBleActionCallback = null;
                            }
                        });
                    }
                    // Stored so onDisconnected can report completion. The state becomes
                    // DISCONNECTING only after the disconnect operation is queued.
                    mDisconnectionCallback = sdkDisconnectionCallback;
                    // Cleared here so that onDisconnected does not abort the action a second time.
                    isOperationInProgress.set(false);
                    GattDisconnectOperation gattDisconnectOperation = new GattDisconnectOperation(mBluetoothDevice);
                    mGattManager.queue(gattDisconnectOperation);
                    setBluetoothState(DISCONNECTING);
                } catch (BleException e) {
                    // State errors here (adapter off, already disconnected, scanning) reset the
                    // manager to DISCONNECTED, and the caller gets the error.
                    log(Log.WARN, TAG, "disconnect :: Error during disconnection because " + e.getBleError() + ", with message: " + e.getMessage());
                    reset();
                    if (sdkDisconnectionCallback != null) {
                        raiseBleError("disconnect", sdkDisconnectionCallback, e);
                    }
                }
            }
        });
    }

    /**
     * Only null keys fail at once, with an IllegalStateException on the caller's thread. Building
     * the tokens, the state checks and claiming the action all happen later on the task executor,
     * and those failures reach the caller through onSdkBleError.
     */
    synchronized public void doVehicleAction(final boolean requestVehicleData, final boolean gpsEnabled, final VehicleAction vehicleAction, final Key key, final VirtualKey virtualKey, final SdkActionCallback sdkActionCallback) {
        if (virtualKey == null || key == null) {
            throw new IllegalStateException("No enabled key found");
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each token write is 19 bytes. Byte 0 is the action value, bytes 1 to 16 are the
                // first 16 bytes decoded from the hex token half, and bytes 17 and 18 are two
                // bytes of the 8-byte big-endian otaId. For otaId 0x12345678 the long is 00 00 00
                // 00 12 34 56 78, so part 1 ends 0x12 0x34 (indices 4 and 5) and part 2 ends 0x56
                // 0x78 (indices 6 and 7).
                final byte[] part1 = new byte[19];
                byte[] part2 = new byte[19];
                byte[] otaIdBytes = ByteBuffer.allocate(8).putLong(key.getOtaId()).array();
                final byte[] actionPart1 = new byte[]{(byte) vehicleAction.getValue()};
                System.arraycopy(actionPart1, 0, part1, 0, 1);
                System.arraycopy(TypeConverter.hexStringToByteArray(virtualKey.getTokenPart1()), 0, part1, 1, 16);
                System.arraycopy(otaIdBytes, 4, part1, 17, 2);
                final byte[] actionPart2 = new byte[]{(byte) vehicleAction.getValue()};
                System.arraycopy(actionPart2, 0, part2, 0, 1);
                System.arraycopy(TypeConverter.hexStringToByteArray(virtualKey.getTokenPart2()), 0, part2, 1, 16);
                System.arraycopy(otaIdBytes, 6, part2, 17, 2);
                try {
                    checkBluetoothState();
                    // Fails with OPERATION_IN_PROGRESS if an action is running, or NOT_CONNECTED
                    // if the link is not up. From here until checkActionCallback receives false,
                    // other actions are refused.
                    claimServiceForAction();
                    lastKey = key;
                    // Each action event from the decoder passes hasVehicleSynthesis to
                    // checkActionCallback. That keeps the action open while more events are
                    // expected and releases it otherwise, before the caller is told on the main
                    // thread.
                    mSdkBleActionCallback = new SdkBleActionCallback(requestVehicleData, vehicleAction) {

                        @Override
                        public void onActionReceived(boolean hasVehicleSynthesis) {
                            log(Log.DEBUG, TAG, "onActionReceived::" + "has other events? " + hasVehicleSynthesis);
                            checkActionCallback(hasVehicleSynthesis);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sdkActionCallback.onActionReceived();
                                }
                            });
                        }

                        @Override
                        public void onVehicleCsmDataReceived(final VehicleSynthesis vehicleSynthesis, boolean hasVehicleSynthesis) {
                            log(Log.DEBUG, TAG, "onVehicleCsmDataReceived::" + "has other events? " + hasVehicleSynthesis);
                            checkActionCallback(hasVehicleSynthesis);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    sdkActionCallback.onCsmData(vehicleSynthesis);
                                }
                            });
                        }

                        @Override
                        public void onActionPerformed(final boolean success, boolean hasVehicleSynthesis) {
                            log(Log.DEBUG, TAG, "onActionPerformed::" + "has other events? " + hasVehicleSynthesis);
                            checkActionCallback(hasVehicleSynthesis);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sdkActionCallback.onActionPerformed(success);
                                }
                            });

                        }

                        @Override
                        public void onOtherOperation(final EventValue eventValue) {
                            log(Log.DEBUG, TAG, "onOtherOperation: " + eventValue.toString());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getBleCallback().onActionPerformed(eventValue);
                                }
                            });
                        }

                        @Override
                        public void onActionError(BleError bleError, boolean hasVehicleSynthesis) {
                            checkActionCallback(hasVehicleSynthesis);
                            // The error is wrapped in a BleException whose message says whether
                            // more events are still expected. The caller receives only the
                            // BleError.
                            raiseBleError("doVehicleAction", sdkActionCallback, new BleException(bleError, "An error occurred when trying to perform the operation " + vehicleAction + ", " + (hasVehicleSynthesis ? "Other events are expected" : "No more events are expected")));
                        }
                    };
                    // Both token writes go into one bundle, part 1 before part 2.
                    GattOperationBundle gattActionOperationBundle = new GattOperationBundle();
                    gattActionOperationBundle.addOperation(new GattCharacteristicWriteOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID, OtaBleService.MAIN_TOKEN_1_UUID, part1, new GattCharacteristicWriteCallback() {
                        @Override
                        public void onCharacteristicWritten(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            log(Log.DEBUG, TAG, "token part 1 written !");
                        }
                    }));
                    gattActionOperationBundle.addOperation(new GattCharacteristicWriteOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID, OtaBleService.MAIN_TOKEN_2_UUID, part2, new GattCharacteristicWriteCallback() {
                        @Override
                        public void onCharacteristicWritten(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            log(Log.DEBUG, TAG, "token part 2 written !");
                            // The data timeout starts only once both token halves are written.
                            // That is why getVehicleData is called below with launchTimeOut false.
                            if (requestVehicleData) {
                                getSdkBleSynthesisCallback().startTimer();
                            }
                        }
                    }));
                    mGattManager.queue(gattActionOperationBundle);
                    // getVehicleData posts to the same single-thread executor, so its reads are
                    // queued after this runnable ends, behind the token writes. Its synthesis is
                    // fed into the action decoder, and a read error closes the action and is
                    // reported to the action caller.
                    if (requestVehicleData) {
                        getVehicleData(key, false, gpsEnabled, new SdkCsmDataCallback() {
                            @Override
                            public void onCsmData(VehicleSynthesis vehicleSynthesis) {
                                getSdkBleActionCallback().decodeSynthesis(vehicleSynthesis);
                            }

                            @Override
                            public void onSdkBleError(BleError bleError) {
                                checkActionCallback(false);
                                raiseBleError("doVehicleAction::getVehicleData", sdkActionCallback, new BleException(bleError, "Error during reading vehicle data after action " + vehicleAction));
                            }
                        });
                    }

                } catch (BleException e) {
                    raiseBleError("doVehicleAction", sdkActionCallback, e);
                }
            }
        });
    }

    /**
     * Keeps the action open while more events are expected. Once hasSynthesis is false, it clears
     * the flag and drops the action callback, so later event bytes go to the listener and a new
     * action can be claimed.
     */
    private void checkActionCallback(boolean hasSynthesis) {
        log(Log.DEBUG, TAG, hasSynthesis ? "Current operation is waiting for other events" : "No event are waiting anymore, end of op.");
        isOperationInProgress.set(hasSynthesis);
        if (!isOperationInProgress.get()) {
            mSdkBleActionCallback = null;
        }
    }

    /**
     * Requires the adapter to be on, the link CONNECTED, and no other data read in flight. The
     * first synthesis part and the GPS characteristic are read, and a second part only if the
     * decoder asks for it. Completion comes through onVehicleData or onSynthesisError, each of
     * which frees the slot before posting to the caller.
     */
    public void getVehicleData(final Key key, final boolean launchTimeOut, final boolean needGps, final SdkCsmDataCallback sdkCsmDataCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothState();
                    checkBluetoothStateIs(CONNECTED, NOT_CONNECTED);
                    if (mSdkBleSynthesisCallback != null) {
                        throw new BleException(OPERATION_IN_PROGRESS, "Another action to get vehicle data is on his way");
                    } else {
                        lastKey = key;
                        // Installed before any read is queued, so the read callbacks below find
                        // this instance and not the stub.
                        mSdkBleSynthesisCallback = new SdkBleSynthesisCallback(key, needGps, googleApiClient) {

                            @Override
                            public void onVehicleData(final VehicleSynthesis vehicleSynthesis) {
                                log(Log.DEBUG, TAG, "getVehicleData -> onVehicleData");
                                mSdkBleSynthesisCallback = null;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkCsmDataCallback.onCsmData(vehicleSynthesis);
                                    }
                                });

                            }

                            @Override
                            public void onSynthesisError(final BleError bleError) {
                                log(Log.DEBUG, TAG, "getVehicleData -> onSynthesisError: " + bleError);
                                mSdkBleSynthesisCallback = null;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sdkCsmDataCallback.onSdkBleError(bleError);
                                    }
                                });
                            }
                        };
                        // Only a standalone read starts the timer here. doVehicleAction passes
                        // false and starts it after its token writes instead.
                        if (launchTimeOut) {
                            getSdkBleSynthesisCallback().startTimer();
                        }
                        mGattManager.queue(new GattCharacteristicReadOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                                OtaBleService.MAIN_SYNTHESIS1_UUID, new GattCharacteristicReadCallback() {
                            @Override
                            public void onCharacteristicRead(byte[] bytes) {
                                log(Log.DEBUG, TAG, "Synthesis received");
                                getSdkBleSynthesisCallback().decodeSynthesis(bytes);
                                if (getSdkBleSynthesisCallback().isNeedSecondPart()) {
                                    // Queued from inside the first read's callback, after the GPS
                                    // read has already been queued.
                                    mGattManager.queue(new GattCharacteristicReadOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                                            OtaBleService.MAIN_SYNTHESIS2_UUID, new GattCharacteristicReadCallback() {
                                        @Override
                                        public void onCharacteristicRead(byte[] bytes) {
                                            log(Log.DEBUG, TAG, "Synthesis 2 received");
                                            getSdkBleSynthesisCallback().decodeSynthesis(bytes);
                                        }
                                    }));
                                }
                            }
                        }));
                        mGattManager.queue(new GattCharacteristicReadOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                                OtaBleService.MAIN_GPS_UUID, new GattCharacteristicReadCallback() {
                            @Override
                            public void onCharacteristicRead(byte[] bytes) {
                                log(Log.DEBUG, TAG, "GSP Position received");
                                getSdkBleSynthesisCallback().decodeGpsPosition(bytes);
                            }
                        }));
                    }
                } catch (BleException e) {
                    raiseBleError("getVehicleData", sdkCsmDataCallback, e);
                }

            }
        });
    }

    /**
     * Needs CONNECTED only; the adapter itself is not checked. The secure time is wrapped in an
     * RtcTime SET_CHALLENGE response and written to the time-set characteristic. onTimeSet is
     * called straight from the write callback, not through the main-thread handler.
     */
    public void setSecuredRtcTime(final String securedRtcTime, final SdkRtcTimeSetCallback sdkRtcTimeSetCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothStateIs(CONNECTED, NOT_CONNECTED);
                    RtcTime response = new RtcTime();
                    response.setAction(RtcTime.Action.SET_CHALLENGE);
                    response.setSecureTime(securedRtcTime);
                    mGattManager.queue(new GattCharacteristicWriteOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                            OtaBleService.MAIN_TIMESET_UUID, response.getSecureTimeResponse(), new GattCharacteristicWriteCallback() {
                        @Override
                        public void onCharacteristicWritten(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            sdkRtcTimeSetCallback.onTimeSet();
                        }
                    }));
                } catch (BleException e) {
                    raiseBleError("setSecuredRtcTime", sdkRtcTimeSetCallback, e);
                }
            }
        });
    }

    /**
     * Stores the flag and the callback, then writes a one-byte ASK_CHALLENGE to the time-set
     * characteristic. The unit's answer is not read here. It arrives as a time-set notification
     * that the characteristic-changed task turns into onRtcTimeRevoked or onRtcConfigured.
     */
    public void askRandomRtcTime(final boolean forceTimeSet, final SdkRtcTimeCallback sdkNotificationCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothStateIs(CONNECTED, NOT_CONNECTED);
                    BleManager.this.forceTimeSet = forceTimeSet;
                    mSdkRtcTimeCallback = sdkNotificationCallback;
                    mGattManager.queue(new GattCharacteristicWriteOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                            OtaBleService.MAIN_TIMESET_UUID, new byte[]{(byte) RtcTime.Action.ASK_CHALLENGE.getValue()}, new GattCharacteristicWriteCallback() {
                        @Override
                        public void onCharacteristicWritten(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            log(Log.INFO, TAG, "ask random for time set done!");
                        }
                    }));
                } catch (BleException e) {
                    raiseBleError("askRandomRtcTime", sdkNotificationCallback, e);
                }
            }
        });
    }

    /**
     * Read the specified version of the software of the lock
     * <p>Example of call :
     * <pre>
     * {@code
     *
     * sdkBleManager.readSoftwareVersions(new SdkSwVersionsCallback() {
     *      Override
     *      public void onSwVersions(float csmVersion, float bleVersion) {
     *
     *      }
     *
     *      Override
     *      public void onSdkBleError(BleError bleError) {
     *
     *      }
     *  });
     * }
     * </pre>
     *
     * @param sdkSwVersionsCallback callback to launch when the characteristic is finally read
     */
    public void readSoftwareVersions(final SdkSwVersionsCallback sdkSwVersionsCallback) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBluetoothStateIs(CONNECTED, NOT_CONNECTED);
                    mGattManager.queue(new GattCharacteristicReadOperation(mBluetoothDevice, OtaBleService.MAIN_SERVICE_UUID,
                            OtaBleService.MAIN_SOFTWARE_VERSION_UUID, new GattCharacteristicReadCallback() {
                        @Override
                        public void onCharacteristicRead(byte[] bytes) {
                            // Bytes 0 and 1 hold the CSM version and bytes 2 and 3 the BLE
                            // version, each read as an unsigned whole part plus tenths: 0x08 0x02
                            // gives 8 + 2/10 = 8.2. These locals only reach the callback. The
                            // bleVersion field that readRssi checks is set by onDeviceFound.
                            byte[] bleVersionTab = new byte[2];
                            byte[] csmVersionTab = new byte[2];
                            System.arraycopy(bytes, 0, csmVersionTab, 0, 2);
                            System.arraycopy(bytes, 2, bleVersionTab, 0, 2);
                            final float csmVersion = (float) (csmVersionTab[0] & 0xFF) + (float) (csmVersionTab[1] & 0xFF) / 10;
                            final float bleVersion = (float) (bleVersionTab[0] & 0xFF) + (float) (bleVersionTab[1] & 0xFF) / 10;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (sdkSwVersionsCallback != null) {
                                        sdkSwVersionsCallback.onSwVersions(csmVersion, bleVersion);
                                    }
                                }
                            });
                        }
                    }));
                } catch (BleException e) {
                    raiseBleError("readSoftwareVersions", sdkSwVersionsCallback, e);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and answers failures synchronously: NOT_CONNECTED (also stopping
     * any poll), UNAVAILABLE_FEATURE below BLE version 8.2, and OPERATION_IN_PROGRESS while a poll
     * is registered. Otherwise it polls every 500 ms, starting at once, until the link leaves
     * CONNECTED or stopReadRssi shuts the scheduler down.
     */
    public void readRssi(SdkReadRssiCallback sdkRssiCallback) {
        if (mBluetoothState.get() != CONNECTED) {
            readRssiScheduler.shutdownNow();
            if (sdkRssiCallback != null) {
                sdkRssiCallback.onSdkBleError(NOT_CONNECTED);
            }
        } else if (bleVersion < 8.2f) {
            if (sdkRssiCallback != null) {
                sdkRssiCallback.onSdkBleError(UNAVAILABLE_FEATURE);
            }
        } else {
            if (readRssiCallback != null) {
                if (sdkRssiCallback != null) {
                    sdkRssiCallback.onSdkBleError(OPERATION_IN_PROGRESS);
                }
            } else {
                readRssiCallback = sdkRssiCallback;
                // A scheduler that has been shut down accepts no tasks, even before it has
                // terminated, so a new one is created as soon as the old one is shut down.
                if (readRssiScheduler.isShutdown()) {
                    readRssiScheduler = Executors.newSingleThreadScheduledExecutor();
                }
                readRssiScheduler.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // The poll stops itself once the link is gone. This error is delivered on
                        // the scheduler thread, not posted to the main thread.
                        if (mBluetoothState.get() != CONNECTED) {
                            readRssiScheduler.shutdown();
                            getSdkRssiCallback().onSdkBleError(NOT_CONNECTED);
                            return;
                        } else if (!readRssiFinished) {
                            return;
                        }
                        readRssiFinished = false;
                        mGattManager.queue(new GattReadRemoteRssiOperation(mBluetoothDevice, new GattRemoteRssiReadCallback() {
                            @Override
                            public void onRemoteRssiRead(final int rssi) {
                                readRssiFinished = true;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each reading is sent with the txPower taken from
                                        // onDeviceFound.
                                        getSdkRssiCallback().onRssiRead(rssi, txPower);
                                    }
                                });
                            }
                        }));
                    }
                }, 0, 500, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Also called by disconnect and onDisconnected. Resetting the flag and the callback lets the
     * next readRssi start a new poll.
     */
    public void stopReadRssi() {
        readRssiScheduler.shutdown();
        readRssiFinished = true;
        readRssiCallback = null;
    }

    public BluetoothState getBluetoothState() {
        return mBluetoothState.get();
    }

    /**
     * A call with the current state only logs. A real change is posted to the listener with the
     * previous state, so listeners see transitions on the main thread in the order they were set.
     */
    private void setBluetoothState(final BluetoothState bluetoothState) {
        if (mBluetoothState.get() == bluetoothState) {
            log(Log.DEBUG, TAG, "setBluetoothState remains unchanged to " + mBluetoothState.get().name());
        } else {
            log(Log.VERBOSE, TAG, "setBluetoothState " + mBluetoothState.get().name() + " ⇢ " + bluetoothState);
            final BluetoothState previousState = mBluetoothState.get();
            mBluetoothState.set(bluetoothState);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getBleCallback().onBluetoothStateChanged(bluetoothState, previousState);
                }
            });
        }
    }

    /**
     * Synchronized, so the check and set of the flag cannot interleave with another claim or with
     * reset. The busy check comes first, so while an action runs the error is
     * OPERATION_IN_PROGRESS even if the link is also down.
     */
    private synchronized void claimServiceForAction() throws BleException {
        if (isOperationInProgress.get()) {
            throw new BleException(OPERATION_IN_PROGRESS, "An operation is in progress");
        } else {
            checkBluetoothStateIs(CONNECTED, NOT_CONNECTED);
            isOperationInProgress.set(true);
            log(Log.DEBUG, TAG, "Blocking next action until current is over!");
        }
    }

    public boolean isOperationInProgress() {
        return isOperationInProgress.get();
    }

    /**
     * Used before most requests. A missing adapter gives BLE_NOT_AVAILABLE. A disabled adapter
     * also forces DISCONNECTED, so a stale CONNECTED state does not outlive Bluetooth being
     * switched off.
     */
    private void checkBluetoothState() throws BleException {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            throw new BleException(BLE_NOT_AVAILABLE, "Bluetooth adapter is null or not available");
        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            setBluetoothState(DISCONNECTED);
            throw new BleException(BLUETOOTH_OFF, "Bluetooth is switched off");
        }
    }

    private void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        log(Log.DEBUG, TAG, "setBluetoothDevice: " + (bluetoothDevice == null ? "null" : bluetoothDevice.getAddress()));
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Per-request errors go through here, so the caller's onSdkBleError runs on the main thread.
     */
    private void raiseBleError(String method, final SdkBleErrorCallback errorCallback, final BleException e) {
        log(Log.DEBUG, TAG, method + " :: Raise error to lower level " + e.getBleError() + ", with message: " + e.getMessage());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                errorCallback.onSdkBleError(e.getBleError());
            }
        });
    }

    @Override
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        // Wraps the UUID and value as they are when the callback fires and hands them to the
        // AsyncTask thread pool. Dispatch then happens back on the main thread in onPostExecute.
        getCharacteristicChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new QueueCharacteristic(characteristic.getUuid(), characteristic.getValue()));
    }

    @Override
    public void onConnected() {
        // A connection that completes after disconnect() was asked for is moved to CONNECTED
        // first. Otherwise the repeated disconnect would not pass its state checks and would not
        // queue another disconnect operation. It keeps the first caller's callback.
        if (mBluetoothState.get() == DISCONNECTING) {
            setBluetoothState(CONNECTED);
            disconnect(mDisconnectionCallback);
        } else {
            // Normal case: the connection caller gets the RSSI from the scan and is then
            // forgotten.
            setBluetoothState(CONNECTED);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getSdkConnectionCallback().onConnected(rssiBeforeConnection);
                    mConnectionCallback = null;
                }
            });
        }
    }

    @Override
    public void onDisconnected() {
        // Cleans up in a fixed order. Polling and queued GATT work stop first, and the device is
        // forgotten so the next connect scans again. Then a pending connection fails with
        // CONNECTION_ERROR and the disconnect caller is told. Only after that are a running action
        // and a data read aborted.
        stopReadRssi();
        mGattManager.cancelCurrentOperationBundle();
        setBluetoothDevice(null);
        if (mBluetoothState.get() == CONNECTING) {
            setBluetoothState(DISCONNECTED);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getSdkConnectionCallback().onConnectionError(rssiBeforeConnection, BleError.CONNECTION_ERROR);
                    mConnectionCallback = null;
                }
            });
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getSdkDisconnectionCallback().onDisconnected();
                mDisconnectionCallback = null;
            }
        });
        setBluetoothState(DISCONNECTED);
        if (isOperationInProgress.get()) {
            isOperationInProgress.set(false);
            // Called directly on this thread, not posted. The flag is cleared first, and a
            // disconnect() that already aborted the action leaves it false, so this is skipped.
            getSdkBleActionCallback().abortCurrentOperation(OPERATION_ABORTED);
        }
        if (mSdkBleSynthesisCallback != null) {
            getSdkBleSynthesisCallback().onSynthesisError(OPERATION_ABORTED);
        }
    }

    /**
     * This check and checkBluetoothStateIs below turn a state mismatch into a BleException
     * carrying the error the caller picked. For example, reads fail with NOT_CONNECTED whenever
     * the state is not CONNECTED.
     */
    private void checkBluetoothStateNot(BluetoothState bluetoothState, BleError bleError) throws BleException {
        if (mBluetoothState.get() == bluetoothState) {
            throw new BleException(bleError, "Bluetooth state was expected not to be " + mBluetoothState);
        }
    }

    private void checkBluetoothStateIs(BluetoothState bluetoothState, BleError bleError) throws BleException {
        if (mBluetoothState.get() != bluetoothState) {
            throw new BleException(bleError, "Bluetooth state was expected " + bluetoothState + " but was " + mBluetoothState);
        }
    }

    /**
     * Each fallback getter returns the registered callback or a new stub that only logs the event
     * as dropped, so callers never have to check for null.
     */
    private SdkConnectionCallback getSdkConnectionCallback() {
        if (mConnectionCallback != null) {
            return mConnectionCallback;
        } else {
            return new SdkConnectionCallback() {
                @Override
                public void onConnected(int rssi) {
                    log(Log.DEBUG, TAG, "ConnectionCallback::onConnected dropped event");
                }

                @Override
                public void onConnectionError(int rssi, BleError bleError) {
                    log(Log.ERROR, TAG, "ConnectionCallback::onConnectionError dropped event: " + bleError + ", rssi:" + rssi);
                }
            };
        }
    }

    private SdkBleListener getBleCallback() {
        if (mBleListener != null) {
            return mBleListener;
        } else {
            return new SdkBleListener() {
                @Override
                public void onActionPerformed(EventValue eventValue) {
                    if (eventValue != null) {
                        log(Log.DEBUG, TAG, "Listener::onActionPerformed dropped event [" + eventValue.toString() + "]");
                    }
                }

                @Override
                public void onBluetoothStateChanged(BluetoothState currentState, BluetoothState previousState) {
                    log(Log.DEBUG, TAG, "Listener::onBluetoothStateChanged dropped event Now: " + currentState + ", previous: " + previousState);
                }
            };
        }
    }

    /**
     * Unlike the other stubs, this one still runs checkActionCallback, so the busy flag follows
     * hasVehicleSynthesis even when nobody is listening.
     */
    private SdkBleActionCallback getSdkBleActionCallback() {
        if (mSdkBleActionCallback != null) {
            return mSdkBleActionCallback;
        } else {
            return new SdkBleActionCallback() {
                @Override
                public void onActionReceived(boolean hasVehicleSynthesis) {
                    log(Log.DEBUG, TAG, "Action::onActionReceived " + (hasVehicleSynthesis ? "has other event" : "") + " dropped event");
                    checkActionCallback(hasVehicleSynthesis);
                }

                @Override
                public void onVehicleCsmDataReceived(VehicleSynthesis vehicleSynthesis, boolean hasVehicleSynthesis) {
                    log(Log.DEBUG, TAG, "Action::onActionPerformed " + (hasVehicleSynthesis ? "has other event" : "") + " dropped event");
                    checkActionCallback(hasVehicleSynthesis);
                }

                @Override
                public void onActionPerformed(boolean success, boolean hasVehicleSynthesis) {
                    log(Log.DEBUG, TAG, "Action::onActionPerformed " + success + (hasVehicleSynthesis ? " and has other event" : "") + " dropped event");
                    checkActionCallback(hasVehicleSynthesis);
                }

                @Override
                public void onOtherOperation(EventValue eventValue) {
                    log(Log.DEBUG, TAG, "Action::onOtherOperation dropped event");
                }

                @Override
                public void onActionError(BleError bleError, boolean hasVehicleSynthesis) {
                    log(Log.DEBUG, TAG, "Action::onActionError " + bleError + (hasVehicleSynthesis ? " and has other event" : "") + " dropped event");
                    checkActionCallback(hasVehicleSynthesis);
                }
            };
        }
    }

    private SdkBleSynthesisCallback getSdkBleSynthesisCallback() {
        if (mSdkBleSynthesisCallback != null) {
            return mSdkBleSynthesisCallback;
        } else {
            // The stub is built with lastKey, which is null until an action or data read has
            // stored one.
            return new SdkBleSynthesisCallback(lastKey) {
                @Override
                public void onVehicleData(VehicleSynthesis vehicleSynthesis) {
                    log(Log.DEBUG, TAG, "VehicleData::onVehicleData dropped event");
                }

                @Override
                public void onSynthesisError(BleError bleError) {
                    log(Log.DEBUG, TAG, "VehicleData::onSynthesisError " + bleError + " dropped event");
                }
            };
        }
    }

    private SdkRtcTimeCallback getSdkRtcTimeCallback() {
        if (mSdkRtcTimeCallback != null) {
            return mSdkRtcTimeCallback;
        } else {
            return new SdkRtcTimeCallback() {
                @Override
                public void onRtcTimeRevoked(RtcTime rtcTime) {
                    log(Log.DEBUG, TAG, "RtcTime::onRtcTimeRevoked dropped event");
                }

                @Override
                public void onRtcConfigured() {
                    log(Log.DEBUG, TAG, "RtcTime::onRtcConfigured dropped event");
                }

                @Override
                public void onSdkBleError(BleError bleError) {
                    log(Log.DEBUG, TAG, "RtcTime::onSdkBleError " + bleError + " dropped event");
                }
            };
        }
    }

    private SdkReadRssiCallback getSdkRssiCallback() {
        if (readRssiCallback != null) {
            return readRssiCallback;
        } else {
            return new SdkReadRssiCallback() {
                @Override
                public void onRssiRead(int rssi, int txPower) {
                    log(Log.DEBUG, TAG, "Rssi::onRssiRead dropped event: " + rssi + ", tx: " + txPower);
                }

                @Override
                public void onSdkBleError(BleError bleError) {
                    log(Log.DEBUG, TAG, "Rssi::onSdkBleError " + bleError + " dropped event");
                }
            };
        }
    }

    private SdkDisconnectionCallback getSdkDisconnectionCallback() {
        if (mDisconnectionCallback != null) {
            return mDisconnectionCallback;
        } else {
            return new SdkDisconnectionCallback() {
                @Override
                public void onDisconnected() {
                    log(Log.DEBUG, TAG, "DisconnectionCallback::onDisconnected dropped event");
                }

                @Override
                public void onSdkBleError(BleError bleError) {
                    log(Log.DEBUG, TAG, "DisconnectionCallback::onSdkBleError " + bleError + " dropped event");
                }
            };
        }
    }

    /**
     * Scan callbacks implementation
     */

    @Override
    public void onDeviceFound(final BluetoothDevice bluetoothDevice, final int rssi, final int txPower, final float bleVersion) {
        // Stores the RSSI, txPower and BLE version for later calls, and puts the state back to
        // DISCONNECTED so connectToDevice can move it to CONNECTING. The device is kept only when
        // a scan callback is registered, and that callback runs on this thread rather than through
        // the handler.
        setBluetoothState(DISCONNECTED);
        this.bleVersion = bleVersion;
        this.txPower = txPower;
        rssiBeforeConnection = rssi;
        log(Log.INFO, TAG, "onDeviceFound: " + (mScanningCallback == null ? "No scan listener" : "Scan listener ok"));
        if (mScanningCallback != null) {
            mBluetoothDevice = bluetoothDevice;
            mScanningCallback.onDeviceFound();
        }
    }

    /**
     * Ends the scan in DISCONNECTED and reports DEVICE_NOT_FOUND. During connect, the scan
     * callback turns this into onConnectionError.
     */
    @Override
    public void onDeviceNotFound() {
        log(Log.INFO, TAG, "onDeviceNotFound: " + (mScanningCallback == null ? "No scan listener" : "Scan listener ok"));
        setBluetoothState(DISCONNECTED);
        if (mScanningCallback != null) {
            mScanningCallback.onSdkBleError(BleError.DEVICE_NOT_FOUND);
        }
    }

    /**
     * Changes the state only from SCANNING, so a stop reported after onDeviceFound and
     * connectToDevice does not overwrite CONNECTING or CONNECTED.
     */
    @Override
    public void onScanStopped() {
        log(Log.DEBUG, TAG, "onScanStopped");
        if (mBluetoothState.get() == SCANNING) {
            setBluetoothState(BluetoothState.DISCONNECTED);
        }
    }

    /**
     * Each known scanner code is mapped to the BleError of the same name. An unknown code only
     * logs and resets the state, and the scan caller hears nothing.
     */
    @Override
    public void onScanFailed(int errorCode) {
        log(Log.ERROR, TAG, "onScanFailed: " + errorCode);
        setBluetoothState(DISCONNECTED);
        if (mScanningCallback != null) {
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    // Fails to start scan as BLE scan with the same settings is already started by the app.
                    mScanningCallback.onSdkBleError(BleError.SCAN_FAILED_ALREADY_STARTED);
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    // Fails to start scan as app cannot be registered.
                    mScanningCallback.onSdkBleError(BleError.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    // Fails to start scan due an internal error
                    mScanningCallback.onSdkBleError(BleError.SCAN_FAILED_INTERNAL_ERROR);
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    // Fails to start power optimized scan as this feature is not supported.
                    mScanningCallback.onSdkBleError(BleError.SCAN_FAILED_FEATURE_UNSUPPORTED);
                    break;
                case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                    // Fails to start scan as it is out of hardware resources.
                    mScanningCallback.onSdkBleError(BleError.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the UUID and value taken when the notification fired, so the background task works
     * from that pair rather than from the characteristic object.
     */
    private class QueueCharacteristic {
        private byte[] data;
        private UUID uuid;

        QueueCharacteristic(UUID uuid, byte[] data) {
            this.data = data;
            this.uuid = uuid;
        }

        public byte[] getValue() {
            return this.data;
        }

        public UUID getUuid() {
            return this.uuid;
        }
    }
}
