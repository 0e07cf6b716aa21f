/*
 * Maps the key server's numeric return codes to named constants and back again.
 */
package com.callebex.sdk.service.api.enumerator;

/**
 * The returnCode of the key server's answers; 0 is success.
 */
public enum ApiCode {
    SUCCESS(0),
    UNKNOWN_ERROR(1),
    ACCESS_DENIED(2),
    ERROR_INVALID_AUTH_API_KEY(3),
    ERROR_INVALID_AUTH_TIME_DELAY(4),
    ERROR_SDK_OBJECT_NOT_FOUND(5),
    ERROR_KEY_IS_CLOSED(10),
    ERROR_KEY_ACCESS_DENIED_ID(11),
    ERROR_KEY_INVALID_ID(12),
    ERROR_KEY_INVALID_START(13),
    ERROR_KEY_INVALID_PIN_SECURITY(14),
    ERROR_KEY_ACTION_KEY_NOT_STARTED(15),
    ERROR_KEY_INVALID_TOKEN_NBR(16);

    /**
     * The codes are not contiguous, since 5 is followed by 10, so ordinal() must never stand in
     * for this value.
     */
    private final int returnCode;

    ApiCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * An unknown code gives UNKNOWN_ERROR.
     */
    public static ApiCode fromReturnCode(int returnCode) {
        // Linear scan over the thirteen constants; for example, 14 matches
        // ERROR_KEY_INVALID_PIN_SECURITY, while 7 matches none.
        for (ApiCode code : values()) {
            if (code.returnCode == returnCode) {
                return code;
            }
        }
        // A 7 and a genuine 1 both end here as UNKNOWN_ERROR, so callers cannot tell them apart.
        return UNKNOWN_ERROR;
    }
}
