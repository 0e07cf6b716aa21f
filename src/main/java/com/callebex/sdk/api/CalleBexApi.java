/*
 * Declares the key server's calls for Retrofit, each answering with a SdkCommonResponse envelope
 * that the handler classes unpack. The default methods run as ordinary Java: they pull the path id
 * out of the request object and call the annotated overload of the same name. Only that overload
 * becomes an HTTP request. Paths are relative, so they sit under the base URL that AbstractApi
 * gives Retrofit.
 */
package com.callebex.sdk.api;

import com.callebex.sdk.api.dto.request.SdkKeyRequest;
import com.callebex.sdk.api.dto.request.SdkLogRequest;
import com.callebex.sdk.api.dto.request.SdkSendSynthesisRequest;
import com.callebex.sdk.api.dto.request.SdkSessionRequest;
import com.callebex.sdk.api.dto.response.SdkAuthenticateResponse;
import com.callebex.sdk.api.dto.response.SdkCommonResponse;
import com.callebex.sdk.api.dto.response.SdkCreateKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEnableKeyResponse;
import com.callebex.sdk.api.dto.response.SdkEndKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeyResponse;
import com.callebex.sdk.api.dto.response.SdkGetKeysResponse;
import com.callebex.sdk.api.dto.response.SdkGetPrivateModeResponse;
import com.callebex.sdk.api.dto.response.SdkGetTokensResponse;
import com.callebex.sdk.api.dto.response.SdkGetVehiclesResponse;
import com.callebex.sdk.api.dto.response.SdkLogResponse;
import com.callebex.sdk.api.dto.response.SdkRtcTimeResponse;
import com.callebex.sdk.api.dto.response.SdkSendSynthesisResponse;
import com.callebex.sdk.api.dto.response.SdkServerTimeResponse;
import com.callebex.sdk.api.dto.response.SdkSetPrivateModeResponse;
import com.callebex.sdk.api.dto.response.SdkUpdateKeyResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The key server's calls. The key calls that Api makes with a request alone take the key id in the
 * path from that request.
 */
public interface CalleBexApi {

    /**
     * AbstractApi's interceptor lets this path through with neither timestamp nor token.
     */
    @GET("sdk/v1/time")
    Call<SdkCommonResponse<SdkServerTimeResponse>> getTime();

    /**
     * The module's random is added as the "random" query parameter; vehicle 7 gives the path
     * sdk/v1/vehicles/7/rtc.
     */
    @GET("sdk/v1/vehicles/{otaVehicleId}/rtc")
    Call<SdkCommonResponse<SdkRtcTimeResponse>> getRtcTime(@Path("otaVehicleId") Long otaVehicleId, @Query("random") String moduleRandom);

    @POST("sdk/v1/keys")
    Call<SdkCommonResponse<SdkCreateKeyResponse>> createKey(@Body SdkKeyRequest request);

    /**
     * Retrofit refuses a null path value, so the request's otaId must be set.
     */
    default Call<SdkCommonResponse<SdkEnableKeyResponse>> enableKey(SdkKeyRequest request) {
        return enableKey(request.getOtaId(), request);
    }

    /**
     * The otaId appears twice: in the path and again inside the serialized body.
     */
    @POST("sdk/v1/keys/{otaId}/enable")
    Call<SdkCommonResponse<SdkEnableKeyResponse>> enableKey(@Path("otaId") Long otaId, @Body SdkKeyRequest request);

    default Call<SdkCommonResponse<SdkUpdateKeyResponse>> updateKey(SdkKeyRequest request) {
        return updateKey(request.getOtaId(), request);
    }

    @PUT("sdk/v1/keys/{otaId}")
    Call<SdkCommonResponse<SdkUpdateKeyResponse>> updateKey(@Path("otaId") Long otaId, @Body SdkKeyRequest request);

    default Call<SdkCommonResponse<SdkEndKeyResponse>> endKey(SdkKeyRequest request) {
        return endKey(request.getOtaId(), request);
    }

    @POST("sdk/v1/keys/{otaId}/end")
    Call<SdkCommonResponse<SdkEndKeyResponse>> endKey(@Path("otaId") Long otaId, @Body SdkKeyRequest request);

    /**
     * A key asked for by its extId alone has "ext" in place of the otaId.
     */
    default Call<SdkCommonResponse<SdkGetKeyResponse>> getKey(Long otaId, String otaExtId) {
        // With otaId 42 the path is sdk/v1/keys/42; with otaId null and extId "A1" it is
        // sdk/v1/keys/ext?extId=A1. Retrofit drops a null query value, so an otaId alone adds no
        // extId parameter.
        return getKey(otaId == null ? "ext" : otaId.toString(), otaExtId);
    }

    @GET("sdk/v1/keys/{otaId}")
    Call<SdkCommonResponse<SdkGetKeyResponse>> getKey(@Path("otaId") String otaId, @Query("extId") String otaExtId);

    @GET("sdk/v1/keys")
    Call<SdkCommonResponse<SdkGetKeysResponse>> getKeys();

    /**
     * Retrofit leaves out a null page or size, so either one is then simply absent from the URL.
     */
    @GET("sdk/v1/vehicles")
    Call<SdkCommonResponse<SdkGetVehiclesResponse>> getVehicles(@Query("page") Integer page, @Query("size") Integer size);

    @POST("sdk/v1/syntheses")
    Call<SdkCommonResponse<SdkSendSynthesisResponse>> sendSynthesis(@Body SdkSendSynthesisRequest request);

    @POST("sdk/v1/logs")
    Call<SdkCommonResponse<SdkLogResponse>> log(@Body SdkLogRequest request);

    /**
     * The path ends in /session, so the interceptor adds the timestamp but no bearer token; the
     * type query is left out when null.
     */
    @POST("sdk/v1/session")
    Call<SdkCommonResponse<SdkAuthenticateResponse>> authenticate(@Body SdkSessionRequest request, @Query("type") String type);

    default Call<SdkCommonResponse<SdkGetTokensResponse>> generateToken(SdkKeyRequest request) {
        return generateToken(request.getOtaId(), request);
    }

    @POST("sdk/v1/keys/{otaId}/tokens")
    Call<SdkCommonResponse<SdkGetTokensResponse>> generateToken(@Path("otaId") Long otaId, @Body SdkKeyRequest request);

    @GET("sdk/v1/keys/{keyId}/private-mode")
    Call<SdkCommonResponse<SdkGetPrivateModeResponse>> getPrivateMode(@Path("keyId") Long keyId);

    default Call<SdkCommonResponse<SdkSetPrivateModeResponse>> setPrivateMode(SdkKeyRequest request) {
        // Unlike the other default methods this one takes keyId, not otaId, matching
        // getPrivateMode.
        return setPrivateMode(request.getKeyId(), request);
    }

    @PUT("sdk/v1/keys/{keyId}/private-mode")
    Call<SdkCommonResponse<SdkSetPrivateModeResponse>> setPrivateMode(@Path("keyId") Long keyId, @Body SdkKeyRequest request);
}
