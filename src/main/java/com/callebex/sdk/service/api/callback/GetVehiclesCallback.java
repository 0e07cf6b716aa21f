/*
 * Success gives either the vehicle list, or that list plus the free vehicle ids; failures use
 * onApiError.
 */
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaVehicle;

import java.util.List;

public interface GetVehiclesCallback extends ApiErrorCallback {
    void onGetVehicles(List<OtaVehicle> otaVehicles);

    void onGetFreeVehicles(List<OtaVehicle> otaVehicles, List<Long> freeVehicleIds);
}
