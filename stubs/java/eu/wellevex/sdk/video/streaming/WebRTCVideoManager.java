package eu.wellevex.sdk.video.streaming;

import android.app.Activity;
import android.hardware.Camera;

import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.network.WebSocketClient;

import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Stand-in for the SDK's WebRTC streaming (no WebRTC runs here): its call never connects, so its
 * capture camera never comes up and the service takes its "WebRTC not available" path. Sessions
 * stream ad-hoc, the settings' default.
 */
public class WebRTCVideoManager implements IVideoManager {

    /** The camera of a connected call's video capturer. */
    public interface CaptureCamera {
        Camera getCamera();
    }

    public WebRTCVideoManager(Activity activity, List<IceServerInfo> iceServerInfos, WebSocketClient wsClient,
                              Function0<Camera> currentCamera, boolean attended, boolean rtcHwSupported) {
    }

    /** Null: no call is ever connected. */
    public CaptureCamera getCamera() {
        return null;
    }

    public Object getVideoCapturer() {
        return null;
    }

    @Override
    public void setCaptureRunning(boolean status) {
    }

    @Override
    public void startCall() {
    }

    @Override
    public void onRemoteDescription(String description) {
    }

    @Override
    public void onRemoteIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void enableStatsEvents(long periodMs) {
    }

    @Override
    public void disableStatsEvent() {
    }

    @Override
    public void switchCamera(Runnable runnable) {
    }
}
