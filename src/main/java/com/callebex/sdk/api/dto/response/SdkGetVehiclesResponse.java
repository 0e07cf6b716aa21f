/*
 * Answer of the vehicles call: the vehicles, read through RestVehicleSerializer, and the free
 * vehicle ids, both handed together to GetVehiclesHandler.
 */
package com.callebex.sdk.api.dto.response;

import com.callebex.sdk.api.dto.rest.RestVehicle;

import java.util.List;

public class SdkGetVehiclesResponse {
    private List<RestVehicle> vehicles;
    private List<Long> freeVehicleIds;

    public List<RestVehicle> getVehicles() {
        return vehicles;
    }

    public List<Long> getFreeVehicleIds() {
        return freeVehicleIds;
    }
}
