package com.callebex.sdk.api.dto.response;

/**
 * The envelope of every key server answer: returnCode 0 is success, data the answer itself.
 */
public class SdkCommonResponse<T> {
    private int returnCode;
    private T data;

    public int getReturnCode() {
        return returnCode;
    }

    public T getData() {
        return data;
    }
}
