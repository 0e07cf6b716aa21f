/*
 * Chooses the camera, streaming manager and preview source for a video session from the ad hoc
 * streaming flag. When ad hoc streaming is off, frames come through a WebRTC manager that
 * buildCamera creates and then polls for a camera. When it is on, a native camera feeds a periodic
 * frame sampler. buildCamera must run before any member that reads the WebRTC manager on the non
 * ad hoc path.
 */
package eu.wellevex.sdk.video.service

import android.content.Context
import android.hardware.Camera
import android.view.WindowManager
import android.widget.ImageView

import eu.wellevex.sdk.video.streaming.CameraWebRTCImp
import eu.wellevex.sdk.video.streaming.WebRTCVideoManager
import eu.wellevex.sdklite.video.R
import eu.wellevex.sdklite.video.config.Environment
import eu.wellevex.sdklite.video.contract.api.rest.VideoService
import eu.wellevex.sdklite.video.contract.control.Messages
import eu.wellevex.sdklite.video.device.DeviceInfo
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.ReportError
import eu.wellevex.sdklite.video.lite.IVideoManager
import eu.wellevex.sdklite.video.model.PreviewImageMapper
import eu.wellevex.sdklite.video.network.RestClient
import eu.wellevex.sdklite.video.service.VideoIDBaseServiceKotlinBridge
import eu.wellevex.sdklite.video.simulatemodules.ScreenImp
import eu.wellevex.sdklite.video.simulatemodules.camera.CameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper
import eu.wellevex.sdklite.video.streaming.VideoManagerImp
import eu.wellevex.sdklite.video.ui.VideoBaseActivity

import java.util.concurrent.TimeUnit

class VideoIDService(
    private val activity: VideoBaseActivity,
    environment: Environment?,
    docType: Int,
    private val videoService: VideoService?,
    imageView: ImageView?,
    restClient: RestClient?
) : VideoIDBaseServiceKotlinBridge(activity, environment, docType, videoService, imageView, restClient) {

    /**
     * Set only by buildCamera on the non ad hoc path; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var videoManager: WebRTCVideoManager
    private val screen: ScreenImp = ScreenImp(activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
    private val cameraManager: INativeCamera =
        NativeCameraImp(screen, CameraSideMapper(), CameraHelperSideMapper())

    override fun buildCamera(): ICamera {
        return if (!isStreamingAdhoc) {
        videoManager = WebRTCVideoManager(
            activity,
            iceServerInfos,
            wsClient,
            currentCamera,
            attended,
            DeviceInfo.isRTCHWSupported()
        )

        // Try to wait for RTC connection accepted or error
        for (i in 0 until 50) {
            // Polls up to 50 times at 100 ms, blocking the calling thread for at most about five
            // seconds of sleep until the WebRTC camera appears.
            Thread.sleep(100)
            if (videoManager.camera != null) {
                break
            }
        }

        // RTC connection camera could not be fetched, reports the error
        if (videoManager.camera == null) {
            // Reports the failure to the activity, then hands back a camera whose operations do
            // nothing instead of null.
            activity.onError(
                ReportError.WEB_RTC_NOT_AVAILABLE.error,
                Messages.getErrorMessage("RTCConnection.Error")
            )
            return NoOpCamera()
        }

        // RTC camera is available
        CameraWebRTCImp(screen) { videoManager.camera }
    } else {
        // Ad hoc path: the SMILE_ID service uses the front camera, and every other service,
        // including null, uses the back camera.
        CameraImp(
            cameraManager,
            videoSurface.fullVideo,
            if (videoService == VideoService.SMILE_ID) CameraSide.FRONT
            else CameraSide.BACK
        )
    }
    }

    override fun getStreamingManager(): IVideoManager = if (isStreamingAdhoc) {
        // 1000 / 7L is integer division, so a frame is taken every 142 ms, about seven per second.
        VideoManagerImp(
            cameraService,
            1000 / 7L,
            TimeUnit.MILLISECONDS,
            PreviewImageMapper(
                { phase },
                { quality },
                outputVideoSize
            ),
            framesQueue,
            activity.findViewById<ImageView>(R.id.imageViewAux)!!
        )
    } else {
        // Holds whatever buildCamera assigned, so buildCamera must have run first.
        videoManager
    }

    override fun isStreamingAdhoc(): Boolean = streamingAdhoc

    /**
     * The returned lambda reads the camera on each call, so it follows later camera changes rather
     * than capturing one.
     */
    override fun getCurrentCamera(): () -> Camera = {
        if (isStreamingAdhoc) {
            cameraManager.camera
        } else {
            videoManager.camera.camera
        }
    }

    /**
     * A null capturer or camera service falls back to a listener that never delivers previews.
     */
    override fun getPreviewImageListener(): IPreviewImageListener =
        (if (isStreamingAdhoc) cameraService
        else videoManager.videoCapturer) as IPreviewImageListener? ?: NoOpPreviewImageListener()

    override fun getOutputVideoWidth(): Int = 640

    override fun supportVideoConference(): Boolean = true

}
