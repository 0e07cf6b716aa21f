/*
 * Answer of the create call; CreateKeyHandler reads the one key it carries.
 */
package com.callebex.sdk.api.dto.response;

public class SdkCreateKeyResponse extends SdkKeyResponse {
}
