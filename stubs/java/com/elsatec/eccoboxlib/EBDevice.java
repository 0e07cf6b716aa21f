package com.elsatec.eccoboxlib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elsatec.eccoboxlib.EBResponseListener.ConnectionResponseListener;
import com.elsatec.eccoboxlib.EBResponseListener.OperationsResponseListener;
import com.elsatec.eccoboxlib.EBResponseListener.RssiResponseListner;
import com.elsatec.eccoboxlib.EBResponseListener.ScanResponseListner;

/**
 * Stand-in for the key box library's device: a simulated box. It keeps the link, the angle, the
 * lock button's mode, the drawer, the master and regular keys, battery, serial and model, and
 * answers through the listeners on the main thread, from that state.
 * Connection codes: 0 disconnected, 1 connected, 2 master key accepted, 3 master key refused.
 * Operation codes: 0 refused (no link or a bad value), 1 angle set, 2 lock button mode set,
 * 3 rotation done, 4 status, 5 regular key changed, 6 wrong master key, 8 drawer opened,
 * 9 drawer closed (it closes DRAWER_OPEN_MS after opening).
 */
public class EBDevice {
    static final int DRAWER_OPEN_MS = 3000;
    static final int RSSI_PERIOD_MS = 2000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectionResponseListener connectionListener;
    private OperationsResponseListener operationsListener;
    private RssiResponseListner rssiListener;

    private BluetoothDevice device;
    private boolean rssiRegistered;
    private int angle;
    private int nextAngle;
    private int lockingMode = 2;
    private boolean drawerOpen;
    private final String masterKey = "1010";
    private String regularKey = "2020";
    private final int battery = 87;
    private final int rssi = -60;
    private final String serialNumber = "EB00012";
    private final String deviceModel = "EB2";
    private final Runnable rssiUpdate = new Runnable() {
        @Override
        public void run() {
            if (rssiListener == null) return;
            rssiListener.RssiResponse(rssi);
            main.postDelayed(this, RSSI_PERIOD_MS);
        }
    };

    public EBDevice(Context context) {
    }

    public void initListner(ScanResponseListner scan, ConnectionResponseListener connection,
                            OperationsResponseListener operations, RssiResponseListner rssi) {
        connectionListener = connection;
        operationsListener = operations;
        rssiListener = rssi;
    }

    public void DestroyListenersObj() {
        initListner(null, null, null, null);
    }

    public void ConnectWithEB(BluetoothDevice device, boolean autoConnect) {
        this.device = device;
        connection(1, "Connected to " + device.getAddress());
    }

    public void EBDisconnect() {
        if (device == null) return;
        device = null;
        rssiRegistered = false;
        main.removeCallbacks(rssiUpdate);
        connection(0, "Disconnected");
    }

    public void EBDisconnectAndClose() {
        EBDisconnect();
    }

    public void EBCheckMasterKeyForConnection(String key) {
        if (device != null) connection(masterKey.equals(key) ? 2 : 3, "Master key checked");
    }

    public void RegisterRssi() {
        if (rssiRegistered || device == null) return;
        rssiRegistered = true;
        main.postDelayed(rssiUpdate, RSSI_PERIOD_MS);
    }

    public void EBclockwiseangle(int degree) {
        setAngle(degree);
    }

    public void EBanticlockwiseangle(int degree) {
        setAngle(degree);
    }

    public void EBClockwise() {
        rotate(nextAngle);
    }

    public void EBAnticlockwise() {
        rotate(-nextAngle);
    }

    public void EBLockingMode(int mode) {
        boolean valid = device != null && mode >= 2 && mode <= 4;
        if (valid) lockingMode = mode;
        operation(valid ? 2 : 0);
    }

    public void EBDrawerOpen() {
        if (device == null || drawerOpen) {
            operation(0);
            return;
        }
        drawerOpen = true;
        operation(8);
        main.postDelayed(() -> {
            drawerOpen = false;
            operation(9);
        }, DRAWER_OPEN_MS);
    }

    public void EBStatus() {
        operation(device != null ? 4 : 0);
    }

    public boolean CheckRegularKey(String key) {
        return device != null && regularKey.equals(key);
    }

    public void EBCheckMasterKeyForKeyChange(String key, String newKey) {
        if (device == null || newKey == null || newKey.isEmpty()) {
            operation(0);
        } else if (masterKey.equals(key)) {
            regularKey = newKey;
            operation(5);
        } else {
            operation(6);
        }
    }

    public int getBattery() {
        return device != null ? battery : 0;
    }

    public String getSerialNumber() {
        return device != null ? serialNumber : "";
    }

    public String getDeviceModel() {
        return device != null ? deviceModel : "";
    }

    /** The box's angle and lock button mode, as a look at the box would show them. */
    public int getAngle() {
        return angle;
    }

    public int getLockingMode() {
        return lockingMode;
    }

    private void setAngle(int degree) {
        boolean valid = device != null && degree >= 0 && degree <= 360;
        if (valid) nextAngle = degree;
        operation(valid ? 1 : 0);
    }

    private void rotate(int degrees) {
        if (device != null) angle = Math.floorMod(angle + degrees, 360);
        operation(device != null ? 3 : 0);
    }

    private void connection(int code, String message) {
        main.post(() -> {
            if (connectionListener != null) connectionListener.ConnectionResponse(code, message);
        });
    }

    private void operation(int code) {
        main.post(() -> {
            if (operationsListener != null) operationsListener.OperationsResponse(code);
        });
    }
}
