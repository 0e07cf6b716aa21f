/*
 * Answer of the tokens call; GetTokensHandler reads the key it carries.
 */
package com.callebex.sdk.api.dto.response;

public class SdkGetTokensResponse extends SdkKeyResponse {
}
