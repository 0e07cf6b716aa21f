/*
 * Passes both lists of a successful vehicles answer, the vehicles and the free vehicle ids, to
 * onGetVehicles in one call; failures reach the onFailure that ResponseHandler declares instead.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.util.List;

public abstract class GetVehiclesHandler<T extends SdkCommonResponse<SdkGetVehiclesResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onGetVehicles(response.getData().getVehicles(), response.getData().getFreeVehicleIds());
    }

    public abstract void onGetVehicles(List<RestVehicle> vehicles, List<Long> freeVehicleIds);
}
