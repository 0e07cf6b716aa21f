package com.callebex.sdk.csm;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * The vehicle's GPS reading: [capture time (u32 s), latitude, longitude (s32, 1e-6 degree)]; a time of 0 means no fix.
 */
public class GpsPosition {
    private DateTime captureDate;
    private double latitude;
    private double longitude;

    public GpsPosition(byte[] value) {
        if (value.length < 12) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(value);
        long time = buffer.getInt() & 0xFFFFFFFFL;
        captureDate = time == 0 ? null : new DateTime(time * 1000L);
        latitude = buffer.getInt() / 1e6;
        longitude = buffer.getInt() / 1e6;
    }

    public DateTime getCaptureDate() {
        return captureDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
