package com.dralatec.host;

import static com.callebex.sdk.ble.service.OtaBleService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.callebex.sdk.core.converter.TypeConverter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a rental vehicle's BLE module, simulated on Robolectric's Bluetooth shadows. While in
 * range it advertises the Bluetooth name of its keys' virtual key every 100 ms to the phone's active
 * scans; a connection gets the vehicle's GATT service (OtaBleService), and each answer comes back
 * later on the main looper, as over the air. Two token packets [action, 16 token bytes, 2 bytes of
 * the key id] make an action, checked against the key server: clock set (else NO_TIME_SET), a key of
 * this vehicle in force (NO_KEY), within its dates (TOO_EARLY, TOO_LATE), the tokens the server issued
 * for it (TOKENS_NOT_MATCHING). It keeps doors, engine and mileage, and answers with event
 * notifications [0x80 | operation, status, action id u16] (extended form), the door actions followed
 * by OPERATION_DONE. Its clock is set through the time-set characteristic: asked, it notifies a
 * challenge [1, clock set, 8 random bytes]; the answer [2, time, signature] is checked with the
 * secret it shares with the key server. Reads: synthesis (19 bytes and a flag byte), GPS and versions.
 */
public final class Vehicle {
    private static final int LOCK = 0, UNLOCK = 1, ENGINE_READY = 2;
    private static final int OK = 0, NO_KEY = 2, OPERATION_DONE = 6, TOO_EARLY = 8, TOO_LATE = 9, NO_TIME_SET = 12,
            TOKENS_NOT_MATCHING = 16;
    private static final int FUEL = 64;
    private static final double LATITUDE = 48.8566, LONGITUDE = 2.3522;

    public final BluetoothDevice device;
    private final KeyServer server;
    private final long vehicleId;
    private final ScanResult advertisement;
    private final BluetoothGattService service = new BluetoothGattService(MAIN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Runnable advertise = this::advertise;
    private volatile boolean inRange;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;

    private byte[] part1;
    private String challenge;
    private Long clockOffset;
    private int actionId;
    private boolean doorsLocked = true, engineOn;
    private long engineOnSince, driver = -1;
    private int mileage = 12_480, tripStart = mileage;

    public Vehicle(KeyServer server, long vehicleId, String bluetoothName) {
        this.server = server;
        this.vehicleId = vehicleId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C0:FF:EE:00:%02X:%02X", vehicleId >> 8 & 0xFF, vehicleId & 0xFF));
        shadowOf(device).setName(bluetoothName);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        byte[] name = bluetoothName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(name.length + 11).put((byte) (name.length + 1)).put((byte) 0x09).put(name)
                .put(new byte[] {2, 0x0A, -4, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 8, 2}); // TX power, BLE version 8.2
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -62, 0);
        for (UUID uuid : new UUID[] {MAIN_EVENTBYTE_UUID, MAIN_TIMESET_UUID, MAIN_TOKEN_1_UUID, MAIN_TOKEN_2_UUID, MAIN_SYNTHESIS1_UUID,
                MAIN_SYNTHESIS2_UUID, MAIN_GPS_UUID, MAIN_SOFTWARE_VERSION_UUID}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            ch.addDescriptor(new BluetoothGattDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, 0));
            ch.setValue(new byte[0]);
            service.addCharacteristic(ch);
        }
    }

    /** A vehicle in range for each vehicle that the server's keys open, named as its key's virtual key. */
    public static List<Vehicle> of(KeyServer server) {
        Map<Long, Vehicle> vehicles = new TreeMap<>();
        for (KeyServer.Key key : server.keys()) {
            JsonElement name = key.data.getAsJsonObject("virtualKey").get("bluetoothName");
            long id = key.data.getAsJsonObject("vehicle").get("otaId").getAsLong();
            if (name != null && !vehicles.containsKey(id)) vehicles.put(id, new Vehicle(server, id, name.getAsString()));
        }
        vehicles.values().forEach(vehicle -> vehicle.inRange(true));
        return new ArrayList<>(vehicles.values());
    }

    /** In range it advertises; out of range it stops, and a link to it is lost. */
    public void inRange(boolean inRange) {
        if (this.inRange == inRange) return;
        this.inRange = inRange;
        if (inRange) {
            advertise();
            return;
        }
        air.removeCallbacksAndMessages(null);
        if (gatt != null && shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public synchronized boolean doorsLocked() {
        return doorsLocked;
    }

    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ScanParams scan : scanner == null ? List.<ScanParams>of() : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            if (scan != null && scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
        air.postDelayed(advertise, 100);
    }

    /** Inside the app's connectGatt: the vehicle answers this gatt from now on; the link comes up just after. */
    private void connecting(BluetoothGatt gatt) {
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Radio());
        shadowOf(gatt).addDiscoverableService(service);
        service.getCharacteristics().forEach(shadowOf(gatt)::allowCharacteristicNotification);
        this.gatt = gatt;
        if (inRange) air.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** Hands the shadow's answers to the app's callback later on the main looper; sees writes and sets what is read. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The link's change reaches the phone a moment later, as over the air.
            air.postDelayed(() -> app.onConnectionStateChange(g, status, newState), 30);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            air.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            air.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            written(ch.getUuid(), ch.getValue());
            air.post(() -> app.onCharacteristicWrite(g, ch, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            ch.setValue(read(ch.getUuid()));
            air.post(() -> app.onCharacteristicRead(g, ch, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            air.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }

    /** A notification to the app after delayMs, if the same link is still up. */
    private void send(UUID uuid, byte[] value, long delayMs) {
        BluetoothGatt to = gatt;
        air.postDelayed(() -> {
            if (to != gatt || !shadowOf(to).isConnected()) return;
            BluetoothGattCharacteristic ch = service.getCharacteristic(uuid);
            ch.setValue(value);
            app.onCharacteristicChanged(to, ch);
        }, delayMs);
    }

    private synchronized void written(UUID uuid, byte[] value) {
        if (!inRange) {
            return;
        } else if (uuid.equals(MAIN_TOKEN_1_UUID)) {
            part1 = value.clone();
        } else if (uuid.equals(MAIN_TOKEN_2_UUID)) {
            act(part1, value);
            part1 = null;
        } else if (uuid.equals(MAIN_TIMESET_UUID) && value.length == 1 && value[0] == 3) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            challenge = hex(random, 0, 8);
            send(MAIN_TIMESET_UUID, ByteBuffer.allocate(10).put((byte) 1).put((byte) (clockOffset == null ? 0 : 1)).put(random).array(), 20);
        } else if (uuid.equals(MAIN_TIMESET_UUID) && value.length == 17 && value[0] == 2 && challenge != null) {
            long time = ByteBuffer.wrap(value, 1, 8).getLong();
            if (hex(value, 1, 17).equals(KeyServer.timeSyncData(server.vehicleSecret(vehicleId), challenge, time))) {
                clockOffset = time - System.currentTimeMillis();
            }
            challenge = null;
        }
    }

    private void act(byte[] p1, byte[] p2) {
        int operation = p2[0] == 1 || p2[0] == 5 ? UNLOCK : p2[0] == 2 ? LOCK : p2[0] == 3 || p2[0] == 4 ? ENGINE_READY : -1;
        if (operation < 0 || p1 == null || p1.length != 19 || p2.length != 19 || p1[0] != p2[0]) return;
        long keyId = ByteBuffer.wrap(new byte[] {p1[17], p1[18], p2[17], p2[18]}).getInt() & 0xFFFFFFFFL;
        int status = check(server.key(keyId), p1, p2);
        if (status == OK) perform(p2[0], keyId);
        actionId = (actionId + 1) & 0xFFFF;
        send(MAIN_EVENTBYTE_UUID, new byte[] {(byte) (0x80 | operation), (byte) status, (byte) (actionId >> 8), (byte) actionId}, 50);
        if (status == OK && operation != ENGINE_READY) {
            send(MAIN_EVENTBYTE_UUID, new byte[] {(byte) (0x80 | operation), OPERATION_DONE, (byte) (actionId >> 8), (byte) actionId}, 300);
        }
    }

    private int check(KeyServer.Key key, byte[] p1, byte[] p2) {
        if (clockOffset == null) return NO_TIME_SET;
        JsonObject virtualKey = key == null || key.ended ? null : key.virtualKey();
        if (virtualKey == null || key.data.getAsJsonObject("vehicle").get("otaId").getAsLong() != vehicleId) return NO_KEY;
        long now = System.currentTimeMillis() + clockOffset;
        if (now < Instant.parse(key.data.get("beginDate").getAsString()).toEpochMilli()) return TOO_EARLY;
        if (now > Instant.parse(key.data.get("endDate").getAsString()).toEpochMilli()) return TOO_LATE;
        boolean match = hex(p1, 1, 17).equalsIgnoreCase(virtualKey.get("tokenPart1").getAsString().substring(0, 32))
                && hex(p2, 1, 17).equalsIgnoreCase(virtualKey.get("tokenPart2").getAsString().substring(0, 32));
        return match ? OK : TOKENS_NOT_MATCHING;
    }

    private void perform(byte action, long keyId) {
        if (action == 3 && !engineOn) engineOnSince = SystemClock.uptimeMillis();
        if (action == 4 && engineOn) mileage += (int) ((SystemClock.uptimeMillis() - engineOnSince) / 10_000); // 360 km/h
        if (action == 1 || action == 5 || action == 2) doorsLocked = action == 2;
        if (action == 3 || action == 4) engineOn = action == 3;
        if (keyId != driver) {
            driver = keyId;
            tripStart = mileage;
        }
    }

    private synchronized byte[] read(UUID uuid) {
        int seconds = clockOffset == null ? 0 : (int) ((System.currentTimeMillis() + clockOffset) / 1000);
        if (uuid.equals(MAIN_SYNTHESIS1_UUID)) {
            return ByteBuffer.allocate(20).put((byte) ((doorsLocked ? 1 : 0) | (engineOn ? 2 : 0))).putInt(seconds)
                    .put(u24(tripStart)).put(u24(mileage)).put(new byte[] {FUEL, FUEL, 0, 0, 0, 0, 0, 126, 0}).array();
        } else if (uuid.equals(MAIN_GPS_UUID)) {
            return ByteBuffer.allocate(12).putInt(seconds).putInt((int) (LATITUDE * 1e6)).putInt((int) (LONGITUDE * 1e6)).array();
        }
        return uuid.equals(MAIN_SOFTWARE_VERSION_UUID) ? new byte[] {12, 1, 8, 2} : new byte[0];
    }

    private static byte[] u24(int value) {
        return new byte[] {(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static String hex(byte[] bytes, int from, int to) {
        return TypeConverter.byteArrayToHexString(Arrays.copyOfRange(bytes, from, to));
    }
}
