package com.callebex.sdk.service.api.enumerator;

/**
 * The HTTP status of a key server answer; HTTP_NO_NETWORK when no answer came.
 */
public enum HttpStatus {
    HTTP_NO_NETWORK(0),
    HTTP_OK(200),
    HTTP_BAD_REQUEST(400),
    HTTP_UNAUTHORIZED(401),
    HTTP_FORBIDDEN(403),
    HTTP_NOT_FOUND(404),
    HTTP_INTERNAL_SERVER_ERROR(500),
    HTTP_SERVICE_UNAVAILABLE(503),
    HTTP_UNKNOWN(-1);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    /**
     * A status not listed gives HTTP_UNKNOWN.
     */
    public static HttpStatus fromCode(int code) {
        for (HttpStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return HTTP_UNKNOWN;
    }
}
