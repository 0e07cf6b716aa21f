/*
 * Sends an error report to the endpoint that matches the configured video service, wrapping the
 * detail together with the fixed user environment. The request runs on the IO scheduler, and its
 * success or failure is only logged, so callers get nothing back but the returned Disposable.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.util.Log

import eu.wellevex.sdklite.video.contract.api.rest.EidApi
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.contract.dto.rest.response.ErrorReported
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.ErrorReportDetail
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.UserEnvironment

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

internal class ErrorReportManager(
    private val api: EidApi,
    private val userEnvironment: UserEnvironment,
    private val videoService: VideoService
) {

    private val tag = javaClass.name

    /**
     * Subscribes at once. The caller owns the returned Disposable and can dispose it to drop a
     * request still in flight.
     */
    fun report(errorReportDetail: ErrorReportDetail): Disposable =
        when (videoService) {
            VideoService.VIDEO_ID -> api.reportVideoIdError(
                ErrorReported(errorReportDetail, userEnvironment)
            )
            VideoService.VIDEO_SCAN -> api.reportVideoScanError(
                ErrorReported(errorReportDetail, userEnvironment)
            )
            VideoService.SMILE_ID -> api.reportSmileIdError(
                ErrorReported(errorReportDetail, userEnvironment)
            )
        }.subscribeOn(Schedulers.io()).subscribe(
            { Log.d(tag, "Error reported succeed $errorReportDetail") },
            { Log.d(tag, "Error reported failed $errorReportDetail") }
        )
}
