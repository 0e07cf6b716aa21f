package com.callebex.sdk.service.object.request;

/**
 * A page of the vehicles list; valid with a page from 0 and a size from 1.
 */
public class OtaVehicleRequest implements RequestValidator {
    private final Integer page;
    private final Integer size;

    public OtaVehicleRequest(Integer page, Integer size) {
        this.page = page;
        this.size = size;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getSize() {
        return size;
    }

    @Override
    public boolean isValid() {
        return page != null && page >= 0 && size != null && size > 0;
    }
}
