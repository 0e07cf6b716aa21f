package eu.wellevex.sdklite.video.lite

import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate

/**
 * Streams the camera to the server: ad-hoc as frames over the session, or as a WebRTC call.
 */
interface IVideoManager {
    fun setCaptureRunning(status: Boolean)

    fun startCall()

    fun onRemoteDescription(description: String)

    fun onRemoteIceCandidate(candidate: IceCandidate)

    fun enableStatsEvents(periodMs: Long)

    fun disableStatsEvent()

    fun switchCamera(runnable: Runnable)
}
