/*
 * Page and size for the vehicles call, matching the page and size query values of
 * CalleBexApi.getVehicles; both are null until set.
 */
package com.callebex.sdk.api.dto.request;

public class SdkVehicleRequest {
    private Integer page;
    private Integer size;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
