package com.callebex.sdk.api.handler;

import com.callebex.sdk.api.AbstractApi;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Maps a key server answer: HTTP 2xx with returnCode 0 is success; another returnCode fails with
 * HTTP_OK and that code; HTTP 401/403 fail with ACCESS_DENIED, other statuses with UNKNOWN_ERROR; no
 * answer fails with HTTP_NO_NETWORK.
 */
public abstract class ResponseHandler<T extends SdkCommonResponse<?>> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (!response.isSuccessful()) {
            int code = response.code();
            onFailure(HttpStatus.fromCode(code), code == 401 || code == 403 ? ApiCode.ACCESS_DENIED : ApiCode.UNKNOWN_ERROR);
            return;
        }
        T body = response.body();
        ApiCode apiCode = body == null ? ApiCode.UNKNOWN_ERROR : ApiCode.fromReturnCode(body.getReturnCode());
        if (apiCode != ApiCode.SUCCESS) {
            // the time is fetched again before the call is retried
            if (apiCode == ApiCode.ERROR_INVALID_AUTH_TIME_DELAY) {
                AbstractApi.serverTimeOffset = 0;
            }
            onFailure(HttpStatus.HTTP_OK, apiCode);
            return;
        }
        onSuccess(body);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(HttpStatus.HTTP_NO_NETWORK, ApiCode.UNKNOWN_ERROR);
    }

    protected abstract void onSuccess(T response);

    public abstract void onFailure(HttpStatus httpStatus, ApiCode apiCode);
}
