/*
 * Passes the key list of a successful answer, as decoded through RestKeySerializer, to onGetKeys;
 * failures reach the onFailure that ResponseHandler declares.
 */
package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.rest.RestKey;

import java.util.List;

public abstract class GetKeysHandler<T extends SdkCommonResponse<SdkGetKeysResponse>> extends ResponseHandler<T> {

    @Override
    protected void onSuccess(T response) {
        onGetKeys(response.getData().getKeys());
    }

    public abstract void onGetKeys(List<RestKey> keys);
}
