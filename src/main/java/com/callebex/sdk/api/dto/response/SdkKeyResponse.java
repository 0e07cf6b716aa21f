package com.callebex.sdk.api.dto.response;

import com.callebex.sdk.api.dto.rest.RestKey;

/**
 * The answers that carry one key.
 */
public class SdkKeyResponse {
    private RestKey key;

    public RestKey getKey() {
        return key;
    }
}
