/*
 * Declares the Retrofit calls on the video-ID server: one GET returns the SDK settings, and three
 * POSTs report an error with the same ErrorReported JSON body. The three POSTs differ only in
 * their path and return no body.
 */
package eu.wellevex.sdklite.video.contract.api.rest;

import eu.wellevex.sdklite.video.contract.dto.rest.response.ErrorReported;
import eu.wellevex.sdklite.video.contract.dto.rest.response.SdkSettings;

import io.reactivex.Completable;
import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The video-ID server's REST calls, relative to the environment's URL.
 */
public interface EidApi {
    @GET("sdk/settings")
    Single<SdkSettings> getSettings();

    /**
     * The path prefix picks the service the report is filed under. The body is the same for all
     * three.
     */
    @POST("videoid/errors")
    Completable reportVideoIdError(@Body ErrorReported errorReported);

    @POST("videoscan/errors")
    Completable reportVideoScanError(@Body ErrorReported errorReported);

    @POST("smileid/errors")
    Completable reportSmileIdError(@Body ErrorReported errorReported);
}
