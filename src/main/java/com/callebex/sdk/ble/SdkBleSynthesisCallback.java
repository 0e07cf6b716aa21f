/*
 * Collects a vehicle synthesis read over BLE in stages: a first synthesis part, then a GPS
 * position, then a second synthesis part when the first part asks for one. The stages share the
 * synthesis, gpsPosition and needSecondPart fields, and each waiting stage is guarded by its own
 * SdkBleTimer id. startTimer arms the first stage, and each decode call stops its timer and arms
 * the next one. Once all parts are in, the data, plus the phone's own location when it can be
 * read, becomes one VehicleSynthesis passed to onVehicleData. Bad input or any timeout goes to
 * onSynthesisError instead.
 */
package com.callebex.sdk.ble;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.callebex.sdk.core.converter.CsmConverter;
import com.callebex.sdk.core.converter.TypeConverter;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.csm.GpsPosition;
import com.callebex.sdk.csm.Synthesis;
import com.callebex.sdk.database.Key;
import com.callebex.sdk.database.VehicleSynthesis;
import com.callebex.sdk.service.KeycoreService;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.SyncState;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Use to immediate decode synthesis data
 */

abstract class SdkBleSynthesisCallback extends SdkBleTimer {
  private static final String TAG = "Synthesis";

  /**
   * Separate ids per stage let one stage's timer be stopped without touching another; SdkBleTimer
   * ignores a start for an id that is still running.
   */
  private static final int ID_SYNTHESIS_PART_1 = 0;
  private static final int ID_GPS = 1;
  private static final int ID_SYNTHESIS_PART_2 = 2;
  /**
   * Compared with the last byte of the first part to learn whether a second part will follow.
   */
  private static final int FLAG_SYNTHESIS_PART2 = 0x01;

  private final Key mKey;
  private final int timeOut;
  private final GoogleApiClient googleApiClient; // Can be null if gpsEnabled is false
  private final boolean gpsEnabled;
  private boolean needSecondPart = false;
  private Synthesis synthesis;
  private GpsPosition gpsPosition;
  /**
   * Posts to the main looper, so timeout errors reach subclasses on the main thread rather than on
   * the Timer thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private Location phoneGpsPosition;

  public SdkBleSynthesisCallback(Key key) {
    super(TAG);
    mKey = key;
    timeOut = TIMEOUT_VEHICLE_DATA;
    googleApiClient = null;
    gpsEnabled = false;
  }

  public SdkBleSynthesisCallback(Key key, boolean gpsEnabled, GoogleApiClient googleApiClient) {
    super(TAG);
    mKey = key;
    timeOut = TIMEOUT_VEHICLE_DATA;
    this.gpsEnabled = gpsEnabled;
    this.googleApiClient = googleApiClient;
  }

  /**
   * Arms only the first-part timer; the decode methods arm the later stages as each one arrives.
   */
  public void startTimer() {
    if (timeOut == 0) {
      OtaLogger.log(Log.ERROR, TAG, "Start timer aborted! No initialized key value");
      return;
    }
    startTimer(ID_SYNTHESIS_PART_1, timeOut);
  }

  void decodeSynthesis(byte[] data) {
    OtaLogger.log(Log.VERBOSE, TAG, "decode Synthesis: " + TypeConverter.byteArrayToHexString(data));
    // The timer is stopped before the input is checked, so the error paths below leave no timer
    // running for this stage.
    stopTimer(null == synthesis ? ID_SYNTHESIS_PART_1 : ID_SYNTHESIS_PART_2);
    if (null == data || data.length == 0 || null == mKey) {
      onSynthesisError(BleError.UNKNOWN);
      return;
    }

    if (null == synthesis) {
      // The trailing flag byte is dropped before hex-encoding; for example, 5 bytes ending in 0x01
      // keep 4 bytes as the synthesis and set needSecondPart.
      synthesis = new Synthesis(TypeConverter.byteArrayToHexString(Arrays.copyOfRange(data, 0, data.length - 1)));
      if (!synthesis.isSynthesisValid()) {
        onSynthesisError(BleError.UNKNOWN);
        return;
      }
      needSecondPart = data[data.length - 1] == FLAG_SYNTHESIS_PART2;
      // The GPS timer starts after every valid first part, whether or not a second part is
      // expected.
      startTimer(ID_GPS, timeOut);
    }
    // A synthesis has already been received
    // 2 scenarios : second synthesis part, duplicated
    else {
      // A later packet is appended to the stored hex string, again without its flag byte; delivery
      // happens here only if the GPS position has already arrived.
      synthesis.setRawSynthesis(synthesis.getRawSynthesis() + TypeConverter.byteArrayToHexString(Arrays.copyOfRange(data, 0, data.length - 1)));
      if (!synthesis.isSynthesisValid()) {
        onSynthesisError(BleError.UNKNOWN);
      } else if (null != gpsPosition) {
        onVehicleData(buildFinalSynthesis());
      }
    }
  }

  void decodeGpsPosition(byte[] data) {
    OtaLogger.log(Log.VERBOSE, TAG, "decode GPS position: " + TypeConverter.byteArrayToHexString(data));
    stopTimer(ID_GPS);
    if (null == data || data.length == 0) {
      onSynthesisError(BleError.UNKNOWN);
      return;
    }

    gpsPosition = new GpsPosition(data);
    // Fills phoneGpsPosition, when possible, before buildFinalSynthesis reads it.
    validateGpsPosition();
    // With no second part expected, the GPS packet completes the data; otherwise the second-part
    // timer waits for the remaining packet.
    if (!needSecondPart) {
      onVehicleData(buildFinalSynthesis());
    } else {
      startTimer(ID_SYNTHESIS_PART_2, timeOut);
    }
  }

  /**
   * Each failed check returns early and leaves phoneGpsPosition null, so the built synthesis then
   * carries no phone GPS fields; either fine or coarse location permission is enough.
   */
  private void validateGpsPosition() {
    if (!gpsEnabled) {
      OtaLogger.log(Log.DEBUG, TAG, "GPS Phone reading has been deactivated");
      return;
    }

    if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
      OtaLogger.log(Log.DEBUG, TAG, "GPS Mock check not available previous JB_MR2");
      return;
    }

    if (ActivityCompat.checkSelfPermission(KeycoreService.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(KeycoreService.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      OtaLogger.log(Log.DEBUG, TAG, "GPS Permission not granted");
      return;
    }

    if (null == googleApiClient || !googleApiClient.isConnected()) {
      OtaLogger.log(Log.DEBUG, TAG, "GPS Google API Client is not connected");
      return;
    }

    Location location = null;
    try {
      // A thrown exception leaves location null, which is then logged as not available.
      location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    } catch (Exception e) {
      OtaLogger.log(Log.WARN, TAG, "GPS permission is not present");
    }

    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // Locations from a mock provider are rejected, so only real fixes are stored.
      if (null != location && !location.isFromMockProvider()) {
        OtaLogger.log(Log.INFO, TAG, "GPS captured from phone GPS");
        phoneGpsPosition = location;
      } else {
        OtaLogger.log(Log.DEBUG, TAG, "GPS position from phone is " + (null == location ? "not available" : "mocked"));
      }
    }
  }

  @Nullable
  private VehicleSynthesis buildFinalSynthesis() {
    // The null returned here is passed on unchanged to onVehicleData by the callers.
    if (null == mKey) {
      OtaLogger.log(Log.ERROR, TAG, "build final synthesis aborted!");
      return null;
    }

    // The vehicle data is marked as BLE-captured and NEW for syncing, and linked to the key and
    // its vehicle.
    VehicleSynthesis vehicleSynthesis = CsmConverter.synthesisConverter(synthesis, gpsPosition);
    vehicleSynthesis.setIsBleCaptured(true);
    vehicleSynthesis.setKey(mKey);
    vehicleSynthesis.setSyncState(SyncState.NEW);
    vehicleSynthesis.setVehicle(mKey.getVehicle());

    if (null != phoneGpsPosition) {
      vehicleSynthesis.setPhoneGpsAccuracy(phoneGpsPosition.getAccuracy());
      // Location time is milliseconds since the epoch, turned into a Date through a Joda DateTime.
      vehicleSynthesis.setPhoneGpsCaptureDate(new DateTime(phoneGpsPosition.getTime()).toDate());
      vehicleSynthesis.setPhoneGpsLatitude((float) phoneGpsPosition.getLatitude());
      vehicleSynthesis.setPhoneGpsLongitude((float) phoneGpsPosition.getLongitude());
    }

    return vehicleSynthesis;
  }

  /**
   * First synthesis has been received but second part is awaiting
   */
  boolean isNeedSecondPart() {
    return needSecondPart;
  }

  @Override
  public void onTimeOutReached(int id) {
    // The switch only chooses the log text; every id ends in the same TIME_OUT_VEHICLE_DATA error.
    switch (id) {
      case ID_SYNTHESIS_PART_1:
        OtaLogger.log(Log.ERROR, TAG, "Time out when reading first synthesis part");
        break;
      case ID_GPS:
        OtaLogger.log(Log.ERROR, TAG, "Time out when reading gps position");
        break;
      case ID_SYNTHESIS_PART_2:
        OtaLogger.log(Log.ERROR, TAG, "Time out when reading second synthesis part");
        break;
      default:
        OtaLogger.log(Log.ERROR, TAG, "onTimeOutReached ID#" + id);
        break;
    }

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        onSynthesisError(BleError.TIME_OUT_VEHICLE_DATA);
      }
    });
  }

  public abstract void onVehicleData(VehicleSynthesis vehicleSynthesis);

  public abstract void onSynthesisError(BleError errorCode);
}
