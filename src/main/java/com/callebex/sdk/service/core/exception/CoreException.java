package com.callebex.sdk.service.core.exception;

/**
 * Thrown when the SDK is used before it is ready, e.g. before authentication.
 */
public class CoreException extends RuntimeException {
    public CoreException(String message) {
        super(message);
    }
}
