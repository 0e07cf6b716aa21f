package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Told the vehicle data read after an action or on request: first the stored last vehicle data,
 * then the data just read.
 */
public interface BleVehicleDataCallback extends BleErrorCallback {
    void onVehicleDataUpdated(OtaVehicleData otaVehicleData);

    default void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
    }
}
