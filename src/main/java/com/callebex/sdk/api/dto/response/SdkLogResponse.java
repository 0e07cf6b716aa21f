package com.callebex.sdk.api.dto.response;

/**
 * An answer without data.
 */
public class SdkLogResponse {
}
