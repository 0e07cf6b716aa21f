package com.callebex.sdk.ble.service;

import java.util.UUID;

/**
 * The vehicle module's GATT service and characteristics.
 */
public final class OtaBleService {
    public static final UUID MAIN_SERVICE_UUID = UUID.fromString("6c0a0001-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Notify: vehicle events (csm EventValue). */
    public static final UUID MAIN_EVENTBYTE_UUID = UUID.fromString("6c0a0002-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Write and notify: the clock exchange (csm RtcTime). */
    public static final UUID MAIN_TIMESET_UUID = UUID.fromString("6c0a0003-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Write: the two token packets of an action. */
    public static final UUID MAIN_TOKEN_1_UUID = UUID.fromString("6c0a0004-3d1e-4b8f-9a52-c7e4b5d20f31");
    public static final UUID MAIN_TOKEN_2_UUID = UUID.fromString("6c0a0005-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Read: the synthesis parts, each followed by a flag byte (csm Synthesis). */
    public static final UUID MAIN_SYNTHESIS1_UUID = UUID.fromString("6c0a0006-3d1e-4b8f-9a52-c7e4b5d20f31");
    public static final UUID MAIN_SYNTHESIS2_UUID = UUID.fromString("6c0a0007-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Read: the vehicle's position (csm GpsPosition). */
    public static final UUID MAIN_GPS_UUID = UUID.fromString("6c0a0008-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** Read: [csm major, csm minor, ble major, ble minor]. */
    public static final UUID MAIN_SOFTWARE_VERSION_UUID = UUID.fromString("6c0a0009-3d1e-4b8f-9a52-c7e4b5d20f31");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private OtaBleService() {
    }
}
