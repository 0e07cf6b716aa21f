package com.callebex.sdk.ble.nordic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.ble.nordic.operations.GattCharacteristicReadOperation;
import com.callebex.sdk.ble.nordic.operations.GattCharacteristicWriteOperation;
import com.callebex.sdk.ble.nordic.operations.GattOperation;
import com.callebex.sdk.ble.nordic.operations.GattReadRemoteRssiOperation;
import com.callebex.sdk.ble.nordic.operations.GattSetNotificationOperation;
import com.callebex.sdk.ble.service.OtaBleService;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs GATT operations one at a time from a single queue shared by all devices. The next operation
 * starts after the current one's completion callback, or right after execute when it has none. A
 * timeout drops the whole queue.
 */
public class GattManager extends Gatt {

    private static final String TAG = "GattManager";
    /**
     * Queue containing Gatt Operation to perform, if the device is not ready, these will be queued
     * until they can be driven.
     * @see #drive()
     */
    private LinkedBlockingQueue<GattOperation> mQueue;
    /**
     * Having this field means you can't drive because another GattOperation is still being executed.
     */
    private GattOperation                      mCurrentOperation;

    /**
     * List of gatt in use in this running App.
     *
     * @see #connect(String, android.bluetooth.BluetoothDevice, GattOperation)
     * @see #removeDevice(android.bluetooth.BluetoothDevice, boolean) Call this whenever you're
     * disconnected from your device.
     */
    private volatile ConcurrentHashMap<String, BluetoothGatt> mGatts;
    private HashMap<UUID, GattCharacteristicChangedCallback>  mCharacteristicChangeListeners;

    private HashMap<Integer, GattConnectionStateChangedCallback> mConnectionStateListener;

    private Context mContext;

    // Handler on the main thread, used to connect on pre-Lollipop devices.
    private Handler mainThread;

    // We keep the reference to the latest connection state of each device here, by address
    private ConcurrentHashMap<String, Integer> previousConnectionStates = new ConcurrentHashMap<>();
    private AsyncTask<Void, Void, Void> mCurrentOperationTimeout;

    public GattManager(Context context) {

        mainThread = new Handler(Looper.getMainLooper());
        this.mContext = context;
        mQueue = new LinkedBlockingQueue<GattOperation>();
        mGatts = new ConcurrentHashMap<String, BluetoothGatt>();
        mCurrentOperation = null;
        mCharacteristicChangeListeners = new HashMap<>();
        mConnectionStateListener = new HashMap<>();
    }

    /**
     * Only the queue and current operation are dropped; the timeout watcher and any open gatt are
     * left as they are.
     */
    public synchronized void cancelCurrentOperationBundle() {
        OtaLogger.log(Log.VERBOSE, TAG, "Cancelling all operations !");
        mQueue.clear();
        mCurrentOperation = null;
    }

    /**
     * Adds a gatt operation to the queue and calls drive if necessary<br/>
     *
     * @param gattOperation
     */
    public synchronized void queue(GattOperation gattOperation) {
        // The address is the key into mGatts, so an operation without one cannot be run and is
        // dropped.
        if (gattOperation.getDevice() == null || gattOperation.getDevice().getAddress() == null) {
            OtaLogger.log(Log.ERROR, TAG, "Operation is not possible, Bluetooth device is null, abort!");
            return;
        }

        mQueue.add(gattOperation);

        OtaLogger.log(Log.VERBOSE, TAG, "Queueing Gatt operation, size will now become: " + mQueue.size());
        // While another operation is current, drive returns at once and this one just waits in the
        // queue.
        drive();
    }

    /**
     * @see #queue(GattOperation)
     * @see #execute(android.bluetooth.BluetoothGatt, GattOperation)
     * @see #setCurrentOperation(GattOperation)
     */
    private synchronized void drive() {

        // we're still busy doing the previous operation
        if (mCurrentOperation != null) {
            OtaLogger.log(Log.WARN, TAG, "tried to drive, but currentOperation was not null, " + mCurrentOperation);
            return;
        }

        // nothing to do
        if (mQueue.size() == 0) {
            mCurrentOperation = null;
            return;
        }

        // time to do this thing
        final GattOperation gattOperation = mQueue.poll();

        // Set before connecting or executing, so the identity check in execute and the completion
        // callbacks match this operation.
        setCurrentOperation(gattOperation);


        // AsyncTask.execute runs tasks one after another, so the previous watcher must end before
        // this one can start counting.
        if(mCurrentOperationTimeout != null){
            mCurrentOperationTimeout.cancel(true);
        }

        mCurrentOperationTimeout = new AsyncTask<Void, Void, Void>() {
            /**
             * Wait for the operation's timeout for the current operation to complete.
             * If it's not yet the case, cancel the whole operation bundle.
             */
            @Override
            protected synchronized Void doInBackground(Void... params) {
                try {
                    // cancel(true) interrupts this wait, so a superseded watcher returns without
                    // cancelling anything. A timeout of 0 waits with no limit until cancelled.
                    wait(gattOperation.getTimeoutInMillis());
                } catch (InterruptedException e) {
                    // woken up early, the cancellation state is checked below
                }
                if (isCancelled()) {
                    return null;
                } else {
                    OtaLogger.log(Log.WARN, TAG, "Timeout ran to completion, time to cancel the entire operation bundle. Abort, abort!");
                    // Only the queue is cleared; the device stays connected.
                    cancelCurrentOperationBundle();
                    return null;
                }

            }

            @Override
            protected synchronized void onCancelled() {
                super.onCancelled();
                notify();
            }
        };
        mCurrentOperationTimeout.execute();

        // Get the bluetooth device from the gattoperation
        final BluetoothDevice device = gattOperation.getDevice();
        final String deviceAddress = device.getAddress();

        // if we don't have a gatt with discovered services for this (yet), we need to make one
        if (!mGatts.containsKey(deviceAddress) || mGatts.get(deviceAddress).getServices() == null
            || mGatts.get(deviceAddress).getServices().isEmpty()) {
            // Posting defers connect to the main thread, outside this synchronized call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(deviceAddress, device, gattOperation);
                    }
                });
            } else {
                connect(deviceAddress, device, gattOperation);
            }
        } else {
            execute(mGatts.get(deviceAddress), gattOperation);
        }
    }

    /**
     * Connects to the device and executes the operation once its services are discovered
     */
    private synchronized void connect(final String deviceAddress, final BluetoothDevice device, final GattOperation gattOperation) {
        // A gatt kept without services (e.g. after a timeout) is closed before the new one is
        // opened, and the new one starts from the disconnected state.
        BluetoothGatt staleGatt = mGatts.remove(deviceAddress);
        if (staleGatt != null) {
            staleGatt.close();
        }
        previousConnectionStates.put(deviceAddress, BluetoothProfile.STATE_DISCONNECTED);
        BluetoothGatt gatt = device.connectGatt(mContext, false, new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Ignore the same connection state notified twice for this device
                if (newState == previousConnectionStates.get(deviceAddress) && status == BluetoothGatt.GATT_SUCCESS) {
                    OtaLogger.log(Log.ERROR, TAG, "Android issue notifying twice same connection status " + ((newState == BluetoothProfile.STATE_DISCONNECTED) ? "Disconnected" : "Connected"));
                    return;
                }
                previousConnectionStates.put(deviceAddress, newState);

                // Status 0x85 tears the device down whatever newState says, before any state is
                // looked at.
                if (status == GATT_ERROR) {

                    OtaLogger.log(Log.ERROR, TAG, "Got the status 133 bug, closing gatt");

                    refreshDeviceCache(gatt);
                    removeDevice(device, false);

                    notifyConnectionStateChanged(BluetoothState.DISCONNECTED);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    OtaLogger.log(Log.INFO, TAG, "Gatt connected to device " + device.getAddress() + ", status: " + convertStatusCode(status));
                    // On success the pending operation runs from onServicesDiscovered.
                    if (!gatt.discoverServices()) {
                        OtaLogger.log(Log.ERROR, TAG, "Issue while discovering services on device " + device.getAddress() + ", status: " + convertStatusCode(status));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    OtaLogger.log(Log.ERROR, TAG, "Disconnected from gatt server " + device.getAddress() + ", status: " + convertStatusCode(status));
                    removeDevice(device, true);
                    notifyConnectionStateChanged(BluetoothState.DISCONNECTED);
                } else {
                    // CONNECTING and DISCONNECTING are only logged; the state they lead to follows.
                    OtaLogger.log(Log.ERROR, TAG, "TRANSIENT STATE, status: " + convertStatusCode(status) + ", new state:" + (newState == BluetoothProfile.STATE_CONNECTING ? "CONNECTING" : "DISCONNECTING"));
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                OtaLogger.log(Log.INFO, TAG, "onDescriptorWrite: " + descriptor.getCharacteristic().getUuid().toString());

                // Setting it to null will make it ready for new processing, when this answers the
                // current operation and not one that timed out
                if (mCurrentOperation instanceof GattSetNotificationOperation
                    && ((GattSetNotificationOperation) mCurrentOperation).getCharacteristicUuid().equals(descriptor.getCharacteristic().getUuid())) {
                    setCurrentOperation(null);
                    drive();
                }


                // Connected is reported only once event-byte notifications are enabled, not when
                // the link comes up.
                if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(OtaBleService.MAIN_EVENTBYTE_UUID.toString())) {
                    notifyConnectionStateChanged(BluetoothState.CONNECTED);
                }

            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                OtaLogger.log(Log.INFO, TAG, "onCharacteristicRead");
                // If the current thing is a read operation of this characteristic, give it the read
                // callback; a late answer to an operation that timed out is dropped

                if (mCurrentOperation instanceof GattCharacteristicReadOperation
                    && ((GattCharacteristicReadOperation) mCurrentOperation).getCharacteristicUuid().equals(characteristic.getUuid())) {
                    ((GattCharacteristicReadOperation) mCurrentOperation).onRead(characteristic);
                    setCurrentOperation(null);
                    drive();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                // Discovery is retried every time this status comes back; the operation stays
                // current until discovery succeeds or its timeout fires.
                if (status == GATT_INTERNAL_ERROR) {
                    OtaLogger.log(Log.ERROR, TAG, "Gatt internal error detected, looking for services again!");
                    gatt.discoverServices();
                } else {
                    OtaLogger.log(Log.INFO, TAG, "onServicesDiscovered");

                    // Runs only if this operation is still current, so nothing happens after a
                    // timeout has cleared it.
                    execute(gatt, gattOperation);

                    // Subscribe to the event byte notifications when nothing else is queued
                    if (mQueue.isEmpty()) {
                        queue(new GattSetNotificationOperation(device, OtaBleService.MAIN_SERVICE_UUID, OtaBleService.MAIN_EVENTBYTE_UUID, OtaBleService.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID));
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                OtaLogger.log(Log.INFO, TAG, "onCharacteristicWrite");

                // A late answer to an operation that timed out is dropped
                if (mCurrentOperation instanceof GattCharacteristicWriteOperation
                    && ((GattCharacteristicWriteOperation) mCurrentOperation).getCharacteristicUuid().equals(characteristic.getUuid())) {
                    ((GattCharacteristicWriteOperation) mCurrentOperation).onWritten(characteristic);
                    setCurrentOperation(null);
                    drive();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                OtaLogger.log(Log.INFO, TAG, "onCharacteristicChanged " +
                    TypeConverter.byteArrayToHexString(characteristic.getValue()));

                // The characteristic UUID as a key, and if someone listens to it, notify him.
                if (mCharacteristicChangeListeners.containsKey(characteristic.getUuid())) {
                    mCharacteristicChangeListeners.get(characteristic.getUuid()).onCharacteristicChanged(device.getAddress(), characteristic);
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);

                // A late answer to an operation that timed out is dropped
                if (mCurrentOperation instanceof GattReadRemoteRssiOperation) {
                    ((GattReadRemoteRssiOperation) mCurrentOperation).onReadRemoteRssi(rssi);
                    setCurrentOperation(null);
                    drive();
                }
            }
        });

        // Destroy the operation bundle if we couldn't connect to the device
        if(gatt == null){
            cancelCurrentOperationBundle();
            notifyConnectionStateChanged(BluetoothState.DISCONNECTED);
            return;
        }

        // Stored before discovery; until its services are known, drive still treats the device as
        // not connected.
        this.mGatts.put(deviceAddress, gatt);
    }

    private void execute(final BluetoothGatt gatt, final GattOperation gattOperation) {
        // If by some reason this is not our current operation
        if (gattOperation != mCurrentOperation) {
            return;
        }

        gattOperation.execute(gatt);
        // Operations without a completion callback count as done right away.
        if (!gattOperation.hasAvailableCompletionCallback()) {
            setCurrentOperation(null);
            drive();
        }
    }

    /**
     * Clearing this alone does not start the next operation; callers follow it with drive().
     */
    public synchronized void setCurrentOperation(GattOperation gattOperation) {
        this.mCurrentOperation = gattOperation;
    }

    /**
     * Gets the Gatt, gatt should be discovered before using this method,
     * otherwise this method might return null!
     */
    public BluetoothGatt getGatt(BluetoothDevice device) {
        // Null when the device never connected or was removed.
        return mGatts.get(device.getAddress());
    }

    //region LISTENERS

    /**
     * @param uuid     The UUID of the characteristic for which to register the listener
     * @param listener
     */
    public void addCharacteristicChangeListener(UUID uuid, GattCharacteristicChangedCallback listener) {
        // One listener per UUID; registering again replaces the earlier one.
        mCharacteristicChangeListeners.put(uuid, listener);
    }

    /**
     * @param key      key under which the listener is stored
     * @param listener
     */
    public void setConnectionStateListener(int key, GattConnectionStateChangedCallback listener) {
        // The key only allows replacing a listener; every stored listener is notified regardless
        // of its key.
        mConnectionStateListener.put(key, listener);
    }
    //endregion

    //region QUEUEING

    /**
     * Adds every operation of a gatt operation bundle to the queue and calls drive if necessary.
     *
     * @param bundle
     */
    public void queue(GattOperationBundle bundle) {

        // Each queue call may drive, but only the first operation starts; the rest find the
        // manager busy. Operations without a device address are dropped one by one.
        for (GattOperation operation : bundle.getOperations())
            queue(operation);

    }

    /**
     * Does nothing for an unknown device. Otherwise the queue is cleared for all devices, since it
     * is shared.
     */
    public synchronized void removeDevice(BluetoothDevice device, boolean errorDeviceConnection) {
        if (mGatts.containsKey(device.getAddress())) {

            // Stop any processing
            cancelCurrentOperationBundle();
            BluetoothGatt bluetoothGatt = mGatts.get(device.getAddress());
            if(bluetoothGatt != null) {
                try {
                    // disconnect is skipped when the device is already disconnected
                    if(!errorDeviceConnection) {
                        // Skipped when the caller reports the link as already down; close is
                        // always attempted.
                        bluetoothGatt.disconnect();
                    }
                    bluetoothGatt.close();
                } catch (Exception e) {
                    OtaLogger.log(Log.ERROR, TAG, "Issue occurred when trying to close Bluetooth Gatt");
                }
            }

            // Reset the last known connection state
            previousConnectionStates.put(device.getAddress(), BluetoothProfile.STATE_DISCONNECTED);

            // Remove decommissioned gatt from the list
            mGatts.remove(device.getAddress());
        }
    }

    /**
     * Notify listeners of connection
     *  @param state
     *
     */
    private void notifyConnectionStateChanged(BluetoothState state) {
        // Only CONNECTED and DISCONNECTED reach listeners; any other state is just logged.
        if (mConnectionStateListener != null && mConnectionStateListener.size() > 0) {
            for (GattConnectionStateChangedCallback listener : mConnectionStateListener.values()) {
                switch (state) {
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected();
                        break;
                    default:
                        OtaLogger.log(Log.ERROR, TAG, "notifyConnectionStateChanged WTF " + state);
                }
            }
        }
    }
    //endregion
}
