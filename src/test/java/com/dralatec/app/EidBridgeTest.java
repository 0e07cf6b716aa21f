/*
 * Tests the identity-video flow through the EidBridge JavaScript bridge and the camera, capture
 * and microphone modules beneath it. Each test starts a local VideoIdServer, sets its URL in the
 * eid.endpoint property and launches the app. initEid ends in one videoIdFinished event, with the
 * server's video id or an error code, and camera errors are also sent to the server as reports.
 * Later tests build the SDK's camera, video manager and audio classes directly on Robolectric's
 * shadow camera or a small ICamera, checking that a failure leaves no camera and that capture and
 * listening go on or start again.
 */
package com.dralatec.app;

import static com.dralatec.host.Phone.call;
import static com.dralatec.host.Phone.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.dralatec.host.Cameras;
import com.dralatec.host.Phone;
import com.dralatec.host.VideoIdServer;

import eu.wellevex.sdklite.video.contract.control.FrameType;
import eu.wellevex.sdklite.video.control.Frame;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper;
import eu.wellevex.sdklite.video.simulatemodules.ScreenImp;
import eu.wellevex.sdklite.video.simulatemodules.audio.AudioSourceImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.CameraImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.NativeCameraImp;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraHelperSideMapper;
import eu.wellevex.sdklite.video.simulatemodules.camera.model.CameraSideMapper;
import eu.wellevex.sdklite.video.streaming.VideoManagerImp;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EidBridgeTest {
    /**
     * The bridge name every call goes to.
     */
    private static final String EID = "EidBridge";
    private VideoIdServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        server = new VideoIdServer();
        // Set before the app is launched so the flow reaches this server.
        System.setProperty("eid.endpoint", server.url());
        Phone.setUp();
        app = Phone.launch(null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Lets time pass until the app emits something (the video activity's result). */
    private static List<String> finished() throws InterruptedException {
        // 100 ms steps, at most 200 (20 s), stopping at the first step that prints anything;
        // everything from that step is returned.
        List<String> emitted = new ArrayList<>();
        for (int i = 0; i < 200 && emitted.isEmpty(); i++) emitted.addAll(pass(100));
        return emitted;
    }

    @Test
    public void initEidFinishesWithTheServersIdOrTheCodeOfTheFailedSession() throws Exception {
        call(EID, "initEid", 7, "token-1", "en");
        List<String> emitted = finished();
        // Success carries the server's last video id.
        assertEquals(List.of("event videoIdFinished \"" + server.lastVideoId() + "\""), emitted);

        Cameras.cover(true);
        call(EID, "initEid", 7, "token-1", "en");
        // With the cameras covered the session ends with DOCUMENT_NOT_READABLE.
        assertEquals(List.of("event videoIdFinished \"ERROR DOCUMENT_NOT_READABLE\""), finished());
    }

    @Test
    public void withoutCamerasTheErrorIsReportedAndEndsTheSession() throws Exception {
        ShadowCamera.clearCameraInfo();
        call(EID, "initEid", 7, "token-1", "en");
        assertEquals(List.of("event videoIdFinished \"ERROR CAMERA_NOT_AVAILABLE\""), finished());
        // The report reaches the server after the event, so it is polled up to 50 times every 100
        // ms.
        for (int i = 0; i < 50 && server.errorReports().isEmpty(); i++) pass(100);
        assertTrue(server.errorReports().get(0).contains("\"code\":\"CAMERA_NOT_AVAILABLE\""));
    }

    @Test
    public void aResultWithoutDataIsAnUnknownErrorAndOtherResultsEmitNothing() {
        List<String> output = Phone.host().getOutput();
        // Only lines printed after this index are checked.
        int from = output.size();
        // Request 10001 cancelled with no data gives ERROR unknown.
        app.get().onActivityResult(10001, Activity.RESULT_CANCELED, null);
        // A result with data emits nothing, so the event above is the only line.
        app.get().onActivityResult(10001, Activity.RESULT_FIRST_USER, new Intent());
        assertEquals(List.of("event videoIdFinished \"ERROR unknown\""), output.subList(from, output.size()));
    }

    @Test
    public void aFrontCameraThatPreviewsWiderThanItsSmallestPictureStillIdentifies() throws Exception {
        // Picture sizes 320x240, 640x480 and 800x600; the front camera previews at 800x600 only
        Camera front = Camera.open(1);
        front.getParameters().set("preview-size-values", "800x600");
        // Released so the flow can open the camera itself.
        front.release();
        call(EID, "initEid", 7, "token-1", "en");
        List<String> emitted = finished();
        assertEquals(List.of("event videoIdFinished \"" + server.lastVideoId() + "\""), emitted);
    }

    @Test
    public void aPhoneWithOnlyAFrontCameraIsReportedAsMissingACamera() throws Exception {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // A single front camera and no autofocus feature; the report names the missing second
        // camera.
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, false);
        call(EID, "initEid", 7, "token-1", "en");
        assertEquals(List.of("event videoIdFinished \"ERROR CAMERA_NOT_AVAILABLE\""), finished());
        for (int i = 0; i < 50 && server.errorReports().isEmpty(); i++) pass(100);
        assertTrue(server.errorReports().get(0).contains("There are not two cameras"));
    }

    /** The cameras of a phone with a back camera only. */
    private NativeCameraImp backOnly() {
        ShadowCamera.clearCameraInfo();
        // A default CameraInfo faces back (CAMERA_FACING_BACK is 0).
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        return new NativeCameraImp(new ScreenImp(app.get().getWindowManager()), new CameraSideMapper(), new CameraHelperSideMapper());
    }

    @Test
    public void aSideThatCantBeOpenedLeavesNoCamera() {
        NativeCameraImp cameras = backOnly();
        cameras.getCamera(CameraSide.BACK);
        // No front camera exists, so opening that side throws.
        assertThrows(Throwable.class, () -> cameras.getCamera(CameraSide.FRONT));
    }

    @Test
    public void aFailedSwitchLeavesNoCameraToPreviewFrom() {
        CameraImp camera = new CameraImp(backOnly(), new SurfaceView(app.get()), CameraSide.BACK);
        // The switch to the missing front camera fails, and the preview after it fails too.
        camera.switchCamera(CameraSide.FRONT).test().assertError(Throwable.class);
        camera.takePreview().test().assertError(Throwable.class);
    }

    @Test
    public void aPreviewFrameWithoutDataFailsThePreview() {
        NativeCameraImp cameras = backOnly();
        TestObserver<PreviewImage> preview = new CameraImp(cameras, new SurfaceView(app.get()), CameraSide.BACK).takePreview().test();
        // A preview callback with null data fails the preview with a RuntimeException.
        shadowOf(cameras.getCamera()).invokePreviewCallback(null);
        preview.assertError(RuntimeException.class);
    }

    /** A camera whose first previews fail, the others are ready at once; it can't switch. */
    private static class Lens implements ICamera {
        /**
         * getAndDecrement makes Lens(1) fail its first preview only: it sees 1 and errors, then
         * sees 0 and below and gives a 1-byte frame; Lens(0) never fails.
         */
        final AtomicInteger failures;

        Lens(int failures) {
            this.failures = new AtomicInteger(failures);
        }

        @Override public void startPreview() { }
        @Override public Size getPreviewSize() { return new Size(1, 1); }
        @Override public Single<PictureImage> takePicture() { return Single.never(); }
        @Override public Completable switchCamera(CameraSide side) { return Completable.error(new RuntimeException("busy")); }
        @Override public void release() { }

        @Override
        public Single<PreviewImage> takePreview() {
            return failures.getAndDecrement() > 0 ? Single.error(new RuntimeException("no frame"))
                    : Single.just(new PreviewImage(new byte[1], 1, 1, 0));
        }
    }

    /**
     * The frames the video manager produces, read by the capture tests.
     */
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    private VideoManagerImp capture(ICamera camera) {
        // Each preview becomes a VIDEO Frame holding the preview bytes, put on frames.
        return new VideoManagerImp(camera, 20, TimeUnit.MILLISECONDS, new Mapper<PreviewImage, Frame>() {
            @Override public Frame map(PreviewImage image) { return new Frame(image.getData(), FrameType.VIDEO); }
        }, frames, new ImageView(app.get()));
    }

    @Test
    public void captureGoesOnAfterAFailedPreview() throws Exception {
        capture(new Lens(1)).setCaptureRunning(true);
        // A frame must arrive within 2 s despite the failed first preview.
        assertNotNull(frames.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void captureStartsAgainAfterItWasStopped() throws Exception {
        VideoManagerImp video = capture(new Lens(0));
        video.setCaptureRunning(true);
        video.setCaptureRunning(false);
        // Frames from before the stop are dropped so the poll waits for the restart.
        frames.clear();
        video.setCaptureRunning(true);
        assertNotNull(frames.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void captureGoesOnAfterAFailedSwitch() throws Exception {
        VideoManagerImp video = capture(new Lens(0));
        video.setCaptureRunning(true);
        // The Lens refuses every switch with a busy error.
        video.switchCamera(() -> { });
        frames.clear();
        // The failed switch is seen on the main thread
        for (int i = 0; i < 100 && frames.isEmpty(); i++) {
            // 20 ms of real time per step and the main looper run, at most 100 times.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(frames.isEmpty());
    }

    @Test
    public void theMicrophoneCanBeListenedToAgain() {
        AudioSourceImp microphone = new AudioSourceImp(app.get(), MediaRecorder.AudioSource.MIC, 64000, 1, 44100,
                MediaRecorder.AudioEncoder.AAC, MediaRecorder.OutputFormat.AAC_ADTS, 100, TimeUnit.MILLISECONDS);
        microphone.listen().take(1).blockingFirst();
        microphone.stop();
        // After a stop, a new listen still yields a non-empty chunk.
        assertTrue(microphone.listen().take(1).blockingFirst().length > 0);
        microphone.stop();
    }
}
