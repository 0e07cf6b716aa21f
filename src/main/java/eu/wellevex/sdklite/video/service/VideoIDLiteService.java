/*
 * Streams a lite session from the device camera as ad-hoc frames, with no WebRTC call and no video
 * conference. The constructor builds one camera manager, which buildCamera wraps around the
 * full-screen surface and getCurrentCamera reads from. The camera faces front for SmileID and back
 * for the other services. The streaming manager maps each preview into a JPEG frame with the phase
 * and quality current at that moment.
 */
package eu.wellevex.sdklite.video.service;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;
import android.widget.ImageView;

import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.INativeCamera;
import eu.wellevex.sdklite.video.domain.IPreviewImageListener;
import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.model.PreviewImageMapper;
import eu.wellevex.sdklite.video.network.RestClient;
import eu.wellevex.sdklite.video.simulatemodules.ScreenImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.CameraImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper;
import eu.wellevex.sdklite.video.streaming.VideoManagerImp;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 * The lite session: ad-hoc streaming only, from the device camera, without video conference.
 */
public class VideoIDLiteService extends VideoIDBaseService {
    private final INativeCamera cameraManager;

    public VideoIDLiteService(VideoBaseActivity activity, Environment environment, int docType, VideoService videoService, ImageView imageView, RestClient restClient) {
        super(activity, environment, docType, videoService, imageView, restClient);
        // ScreenImp turns the display rotation into degrees, a quarter turn for each step.
        cameraManager = new NativeCameraImp(new ScreenImp((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)),
                new CameraSideMapper(), new CameraHelperSideMapper());
    }

    @Override
    protected ICamera buildCamera() {
        return new CameraImp(cameraManager, videoSurface.getFullVideo(),
                videoService == VideoService.SMILE_ID ? CameraSide.FRONT : CameraSide.BACK);
    }

    @Override
    protected IVideoManager getStreamingManager() {
        // Frames are taken every 1000 / 7 = 142 ms, about seven a second. The lambdas read phase
        // and quality on each frame, so a change applies from the next frame.
        return new VideoManagerImp(cameraService, 1000 / 7L, TimeUnit.MILLISECONDS,
                new PreviewImageMapper(() -> phase, () -> quality, outputVideoSize), framesQueue, imageView);
    }

    @Override
    protected boolean isStreamingAdhoc() {
        return true;
    }

    @Override
    public Function0<Camera> getCurrentCamera() {
        // The reference asks the manager on every call, so it returns whichever camera is open at
        // that time.
        return cameraManager::getCamera;
    }

    @Override
    protected IPreviewImageListener getPreviewImageListener() {
        // The cast throws ClassCastException unless the camera service also implements
        // IPreviewImageListener.
        return (IPreviewImageListener) cameraService;
    }

    @Override
    public int getOutputVideoWidth() {
        return 640;
    }

    @Override
    protected boolean supportVideoConference() {
        return false;
    }
}
