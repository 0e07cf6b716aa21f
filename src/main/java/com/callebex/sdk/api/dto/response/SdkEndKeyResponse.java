/*
 * Answer of the end call; EndKeyHandler reads the one key it carries.
 */
package com.callebex.sdk.api.dto.response;

public class SdkEndKeyResponse extends SdkKeyResponse {
}
