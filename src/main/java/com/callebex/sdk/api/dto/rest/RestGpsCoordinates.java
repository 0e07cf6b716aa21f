package com.callebex.sdk.api.dto.rest;

import org.joda.time.DateTime;

/**
 * A position of the vehicle (gpsCoordinates) or of the phone (sdkGpsCoordinates).
 */
public class RestGpsCoordinates {
    private DateTime lastCaptureDate;
    private Double latitude;
    private Double longitude;
    private Float accuracy;

    public DateTime getLastCaptureDate() {
        return lastCaptureDate;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Float getAccuracy() {
        return accuracy;
    }
}
