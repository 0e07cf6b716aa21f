/*
 * Answer of the keys call; its list is read through RestKeySerializer.
 */
package com.callebex.sdk.api.dto.response;

import com.callebex.sdk.api.dto.rest.RestKey;

import java.util.List;

public class SdkGetKeysResponse {
    private List<RestKey> keys;

    public List<RestKey> getKeys() {
        return keys;
    }
}
