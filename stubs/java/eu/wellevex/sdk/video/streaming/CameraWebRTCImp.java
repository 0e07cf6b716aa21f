package eu.wellevex.sdk.video.streaming;

import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.IScreen;
import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import eu.wellevex.sdklite.video.domain.model.Size;

import io.reactivex.Completable;
import io.reactivex.Single;

import kotlin.jvm.functions.Function0;

/**
 * Stand-in for the camera of a WebRTC call (no WebRTC runs here, see WebRTCVideoManager): the
 * service builds it only for a connected call, which never happens, so each use fails.
 */
public class CameraWebRTCImp implements ICamera {

    public CameraWebRTCImp(IScreen screen, Function0<WebRTCVideoManager.CaptureCamera> cameraProvider) {
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("WebRTC is not available");
    }

    @Override
    public void startPreview() {
        throw unavailable();
    }

    @Override
    public Size getPreviewSize() {
        throw unavailable();
    }

    @Override
    public Single<PreviewImage> takePreview() {
        return Single.error(unavailable());
    }

    @Override
    public Single<PictureImage> takePicture() {
        return Single.error(unavailable());
    }

    @Override
    public Completable switchCamera(CameraSide cameraSide) {
        return Completable.error(unavailable());
    }

    @Override
    public void release() {
    }
}
