/*
 * Answer of the enable call; EnableKeyHandler reads the one key it carries.
 */
package com.callebex.sdk.api.dto.response;

public class SdkEnableKeyResponse extends SdkKeyResponse {
}
