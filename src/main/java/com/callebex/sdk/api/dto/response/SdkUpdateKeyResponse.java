/*
 * Answer of the update call; it carries one key, read through getKey.
 */
package com.callebex.sdk.api.dto.response;

public class SdkUpdateKeyResponse extends SdkKeyResponse {
}
