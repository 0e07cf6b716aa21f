/*
 * Disable-engine result; the OtaVehicleData update is overridden as a no-op, so implementers need
 * only onDisableEngine and onBleError.
 */
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface BleDisableEngineCallback extends BleVehicleDataCallback {
    void onDisableEngine();

    @Override
    default void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
    }
}
