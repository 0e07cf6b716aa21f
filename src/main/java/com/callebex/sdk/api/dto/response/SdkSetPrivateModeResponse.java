/*
 * Answer of the private mode change; like the other key answers, it carries one key.
 */
package com.callebex.sdk.api.dto.response;

public class SdkSetPrivateModeResponse extends SdkKeyResponse {
}
