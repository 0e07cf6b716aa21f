package com.callebex.sdk.api.dto.response;

public class SdkAuthenticateResponse {
    /**
     * The session's bearer token.
     */
    private String jwt;

    public String getJwt() {
        return jwt;
    }
}
