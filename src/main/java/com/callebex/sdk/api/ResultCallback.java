package com.callebex.sdk.api;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * The outcome of an Api call, on the main thread.
 */
public interface ResultCallback<T> {
    void success(T result);

    void failure(HttpStatus httpStatus, ApiCode apiCode);
}
