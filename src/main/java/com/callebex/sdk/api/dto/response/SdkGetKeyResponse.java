/*
 * Answer of a single key lookup; GetKeyHandler reads the key it carries.
 */
package com.callebex.sdk.api.dto.response;

public class SdkGetKeyResponse extends SdkKeyResponse {
}
