/*
 * Drives one video session for the activity, from start() to stop(). start() must come first,
 * because it builds the error reporter that fail() uses; the settings answer then leads to
 * connect(). The server's events, dispatched by onVideoEvent, lead through IceServer.List and
 * Started to streaming. A single volatile stopped flag, set only by stop(), silences later events,
 * the disconnect report and the frame-sender thread. Video frames and scan answers share one
 * atomic counter for their index, and subclasses supply the camera, the streaming manager and the
 * preview source.
 */
package eu.wellevex.sdklite.video.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import eu.wellevex.sdklite.video.camera.CameraHelper;
import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.control.FrameType;
import eu.wellevex.sdklite.video.contract.control.Messages;
import eu.wellevex.sdklite.video.contract.dto.rest.response.Connection;
import eu.wellevex.sdklite.video.contract.dto.rest.response.SdkSettings;
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.ErrorReportDetail;
import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.UserEnvironment;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.Notification;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoIDStarted;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.Ack;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.ScanFrameWithBarcodes;
import eu.wellevex.sdklite.video.contract.dto.stomp.request.VideoFrame;
import eu.wellevex.sdklite.video.control.Frame;
import eu.wellevex.sdklite.video.domain.ICamera;
import eu.wellevex.sdklite.video.domain.IFlash;
import eu.wellevex.sdklite.video.domain.IPreviewImageListener;
import eu.wellevex.sdklite.video.domain.model.Area;
import eu.wellevex.sdklite.video.domain.model.BarcodeType;
import eu.wellevex.sdklite.video.domain.model.ReportError;
import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.domain.streaming.IAudioStreaming;
import eu.wellevex.sdklite.video.lite.IVideoManager;
import eu.wellevex.sdklite.video.model.PictureBitmapMapper;
import eu.wellevex.sdklite.video.model.PreviewBitmapMapper;
import eu.wellevex.sdklite.video.network.RestClient;
import eu.wellevex.sdklite.video.network.WebSocketClient;
import eu.wellevex.sdklite.video.simulatemodules.ErrorReportManager;
import eu.wellevex.sdklite.video.simulatemodules.ExtractAreaImp;
import eu.wellevex.sdklite.video.simulatemodules.FlashImp;
import eu.wellevex.sdklite.video.simulatemodules.ScaleScanFrameImp;
import eu.wellevex.sdklite.video.simulatemodules.audio.AudioSourceImp;
import eu.wellevex.sdklite.video.simulatemodules.barcode.BarcodeDecoderImp;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.ScanFrameRequestManagerImp;
import eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper.BarcodeFeatureMapper;
import eu.wellevex.sdklite.video.simulatemodules.streaming.AudioStreamingImp;
import eu.wellevex.sdklite.video.simulatemodules.streaming.PipeStreamingImp;
import eu.wellevex.sdklite.video.simulatemodules.streaming.mapper.StreamPackageMapper;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;
import eu.wellevex.stomp.dto.StompHeader;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

/**
 * A video session with the server: settings over REST, then the STOMP session of WebSocketClient.
 * The server's events drive it: on Started the camera streams frames (queued by the streaming
 * manager, sent from here), notifications are shown and acknowledged, scan frames are answered
 * (with the barcodes read when the request names some), the flash and the camera side follow the
 * server, and Completed or Failed end the activity. When the settings enable audio, an ad-hoc
 * session also streams the microphone (AAC segments as binary frames) while it runs.
 */
public abstract class VideoIDBaseService {
    private static final String TAG = VideoIDBaseService.class.getSimpleName();
    /**
     * Passed to createWebSocketConnection when the session connects.
     */
    private static final String PROTOCOL_VERSION = "2";
    /**
     * The start request goes here only after the ICE server list arrives. Its only field is the
     * document type.
     */
    private static final String START_DESTINATION = "/app/videoId.start";
    /**
     * Streamed video frames and scan answers both go to this destination, numbered by frameIndex.
     */
    private static final String FRAME_DESTINATION = "/app/videoId.frame";
    private static final String ACK_DESTINATION = "/app/videoId.ack";
    private static final String AUDIO_DESTINATION = "/app/videoId.audio";
    /**
     * Length of each recorded audio segment, passed to AudioSourceImp together with MILLISECONDS
     * as its unit.
     */
    private static final long AUDIO_SEGMENT_MS = 500;

    /**
     * The activity, which receives onCompleted and onError and also supplies the language,
     * display, permissions and UI thread.
     */
    protected final VideoBaseActivity videoSurface;
    protected final Environment environment;
    /**
     * Sent as "documentType" in the start request.
     */
    protected final int docType;
    /**
     * Its name prefixes the session events that onVideoEvent matches. It is also passed to the
     * connection and to the error reporter.
     */
    protected final VideoService videoService;
    protected final ImageView imageView;
    protected final RestClient restClient;

    /**
     * Replaced as a whole by the IceServer.List payload; it is empty until then.
     */
    protected List<IceServerInfo> iceServerInfos = new ArrayList<>();
    protected WebSocketClient wsClient;
    /**
     * Set from Started; together with supportVideoConference, it decides whether the
     * picture-in-picture view shows.
     */
    protected boolean attended;
    /**
     * Holds the settings' forceAdhoc flag once connect runs; it is true until then.
     */
    protected boolean streamingAdhoc = true;
    protected ICamera cameraService;
    /**
     * Starts as VIDEO and becomes DETECTION once the camera switch requested by
     * DocumentSide.Scanned completes.
     */
    protected FrameType phase = FrameType.VIDEO;
    protected int quality = 80;
    /**
     * The back camera's output size, set in start() before the settings are fetched. It stays the
     * same after a switch to the front camera.
     */
    protected Size outputVideoSize;
    /**
     * Unbounded, so producers never block; the sender thread drains it in order.
     */
    protected final BlockingQueue<Frame> framesQueue = new LinkedBlockingQueue<>();

    /**
     * Holds every Rx subscription (settings, flash, audio, scans), so stop() cancels them all at
     * once. Anything added after that dispose is disposed immediately.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Shared by the sender thread and the scan callbacks, so getAndIncrement keeps indexes unique.
     * For example, video frames 0, 1 and 2 followed by a scan answer give the scan index 3.
     */
    private final AtomicInteger frameIndex = new AtomicInteger();
    /**
     * Created in start(); fail() relies on it, so no failure can be reported before start().
     */
    private ErrorReportManager errorReports;
    private IVideoManager streamingManager;
    private ScanFrameRequestManagerImp scanFrames;
    private IFlash flash;
    private boolean audioEnabled;
    private IAudioStreaming audio;
    private Thread sender;
    /**
     * Set from Started and carried in every notification acknowledgement.
     */
    private String videoId;
    /**
     * Written by stop() and read by event threads and the sender thread, hence volatile.
     */
    private volatile boolean stopped;

    /**
     * Only stores its arguments; nothing runs until start().
     */
    public VideoIDBaseService(VideoBaseActivity activity, Environment environment, int docType, VideoService videoService, ImageView imageView, RestClient restClient) {
        this.videoSurface = activity;
        this.environment = environment;
        this.docType = docType;
        this.videoService = videoService;
        this.imageView = imageView;
        this.restClient = restClient;
    }

    /**
     * Called from startVideo on the thread that delivered the Started event, before the stopped
     * check.
     */
    protected abstract ICamera buildCamera();

    /**
     * Fetched after the camera exists. It receives startCall, setCaptureRunning and switchCamera.
     */
    protected abstract IVideoManager getStreamingManager();

    /**
     * Gates audio streaming and is also passed to the scan-frame manager.
     */
    protected abstract boolean isStreamingAdhoc();

    /**
     * Given to FlashImp as a supplier, so the flash follows whichever camera is current.
     */
    public abstract Function0<Camera> getCurrentCamera();

    protected abstract IPreviewImageListener getPreviewImageListener();

    /**
     * Passed to CameraHelper.init together with the display size.
     */
    public abstract int getOutputVideoWidth();

    /**
     * Combined with attended to show or hide the picture-in-picture view.
     */
    protected abstract boolean supportVideoConference();

    /**
     * Checks the cameras, then fetches the settings and connects the session.
     */
    public void start() {
        // Built before the camera check, so that a camera failure just below can already be
        // reported. The device string is the manufacturer and model joined by a space.
        errorReports = new ErrorReportManager(restClient.getApi(), new UserEnvironment(Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE), videoService);
        Point screen = new Point();
        // getRealSize gives the whole display, including system bars.
        videoSurface.getWindowManager().getDefaultDisplay().getRealSize(screen);
        try {
            CameraHelper.init(videoSurface, getOutputVideoWidth(), new Size(screen.x, screen.y));
        } catch (RuntimeException e) {
            // CameraRequerimentsException, or a camera that won't open
            fail(ReportError.CAMERA_NOT_AVAILABLE, "Camera.Error", e.getMessage());
            // After a camera failure the settings are never fetched, so no connection is made.
            return;
        }
        outputVideoSize = CameraHelper.getCameraData(CameraHelper.Side.BACK).getOutputSize();
        // subscribeOn(io) runs the HTTP call off the main thread. connect and its failure handler
        // therefore run on an io thread.
        disposables.add(restClient.getApi().getSettings().subscribeOn(Schedulers.io()).subscribe(this::connect,
                e -> fail(ReportError.SETTINGS_NOT_AVAILABLE, "Connection.Error", e.getMessage())));
    }

    private void connect(SdkSettings settings) {
        streamingAdhoc = settings.isForceAdhoc();
        // Audio is on only when the settings carry an audio block whose enabled is TRUE; a null
        // value counts as off.
        audioEnabled = settings.getAudio() != null && Boolean.TRUE.equals(settings.getAudio().getEnabled());
        // From here on, fail() texts come from the activity's language in the settings.
        Messages.load(settings.getMessages(), videoSurface.getLanguage());
        Connection connection = settings.getConnection();
        // Without a connection URL, the environment URL's leading "http" becomes "ws", so https
        // turns into wss and http into ws.
        String url = connection != null && connection.getUrl() != null
                ? connection.getUrl() : environment.getUrl().toString().replaceFirst("^http", "ws");
        wsClient = new WebSocketClient(url, this);
        // The token and protocol version travel with the connect, and the service names the
        // session.
        wsClient.createWebSocketConnection(environment.getAuthorizationToken(), PROTOCOL_VERSION, videoService);
    }

    /**
     * After stop() a close is expected and ignored; any other close ends the session as
     * CONNECTION_LOST.
     */
    public void onWebsocketDisconnected() {
        if (!stopped) fail(ReportError.CONNECTION_LOST, "Connection.Error", "The session's connection closed");
    }

    /**
     * Payloads arrive already decoded into the class the event name selects, which is what makes
     * the casts below hold.
     */
    public void onVideoEvent(ProtocolEvent event) {
        // Events that arrive after stop() have no effect.
        if (stopped) return;
        String name = event.getEvent();
        Object payload = event.getPayload();
        // For example, VIDEO_SCAN gives the prefix "VideoScan.", so "VideoScan.Started" matches
        // below.
        String session = videoService.getName() + ".";
        if (name.equals(session + "Started")) {
            startVideo((VideoIDStarted) payload);
        } else if (name.equals(session + "Completed")) {
            videoSurface.onCompleted(((CompletedEvent) payload).getVideoId());
        } else if (name.equals(session + "Failed")) {
            // The server's own code and message go to the activity unchanged, without passing
            // through Messages.
            videoSurface.onError(((ErrorEvent) payload).getCode(), ((ErrorEvent) payload).getMessage());
        } else if (name.equals("IceServer.List")) {
            // The list is stored first, and only then is the session started with {"documentType":
            // docType}.
            iceServerInfos = (List<IceServerInfo>) payload;
            wsClient.send(START_DESTINATION, Collections.singletonMap("documentType", docType));
        } else if (name.equals("Notification.Show")) {
            show(((NotificationEvent) payload).getNotification());
        } else if (name.equals("ScanFrame.Requested")) {
            answer((ScanFrameRequested) payload);
        } else if (name.equals("DocumentSide.Scanned")) {
            // The document is done; the face comes next, on the front camera.
            streamingManager.switchCamera(() -> phase = FrameType.DETECTION);
        } else if (name.equals("Flash.On") || name.equals("Flash.Off")) {
            // The event name picks on() or off(). Flash errors are only logged and do not fail the
            // session.
            disposables.add((name.equals("Flash.On") ? flash.on() : flash.off()).subscribe(() -> { },
                    e -> Log.w(TAG, "Flash: " + e.getMessage())));
        } else {
            // Unknown events are logged at debug level and otherwise ignored.
            Log.d(TAG, "Event not handled: " + name);
        }
    }

    /**
     * Order matters: camera, streaming manager, flash, scan manager, call, audio, capture, then
     * the sender thread. Capture is switched on only after everything that consumes frames exists.
     */
    private void startVideo(VideoIDStarted started) {
        videoId = started.getVideoId();
        attended = started.isAttended();
        cameraService = buildCamera();
        // The session may have been stopped while the camera was built (the WebRTC wait).
        if (stopped) return;
        streamingManager = getStreamingManager();
        flash = new FlashImp(getCurrentCamera());
        // Scan intervals from the server are read as milliseconds. Scaling, cropping and barcode
        // reading are each separate modules.
        scanFrames = new ScanFrameRequestManagerImp(cameraService, getPreviewImageListener(), outputVideoSize,
                new ScaleScanFrameImp(new PictureBitmapMapper(), new PreviewBitmapMapper()), new ExtractAreaImp(),
                new BarcodeDecoderImp(new PictureBitmapMapper()),
                TimeUnit.MILLISECONDS, isStreamingAdhoc(), imageView);
        streamingManager.startCall();
        // Audio streams only when the settings enable it, streaming is ad-hoc and the microphone
        // permission is granted. Otherwise the session runs silent without error.
        if (audioEnabled && isStreamingAdhoc()
                && videoSurface.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audio = new AudioStreamingImp(new AudioSourceImp(videoSurface, MediaRecorder.AudioSource.MIC, 64000, 1, 44100,
                    MediaRecorder.AudioEncoder.AAC, MediaRecorder.OutputFormat.AAC_ADTS, AUDIO_SEGMENT_MS, TimeUnit.MILLISECONDS),
                    new PipeStreamingImp(wsClient.getClient(), new StompHeader("content-type", "audio/aac"),
                            new StompHeader("destination", AUDIO_DESTINATION), new StreamPackageMapper(), false));
            // Emitted sizes are ignored. Audio errors are logged and do not end the session.
            disposables.add(audio.start().subscribe(size -> { }, e -> Log.w(TAG, "Audio: " + e.getMessage())));
        }
        streamingManager.setCaptureRunning(true);
        sender = new Thread(this::sendFrames, "video-frames");
        // A daemon thread, so it never keeps the process alive.
        sender.setDaemon(true);
        sender.start();
        // View changes must run on the UI thread, while this method runs on the event's thread.
        videoSurface.runOnUiThread(() -> videoSurface.getPipVideo()
                .setVisibility(supportVideoConference() && attended ? View.VISIBLE : View.GONE));
    }

    private void sendFrames() {
        try {
            while (!stopped) {
                // Blocks until a frame is queued. The interrupt sent by stop() ends the wait with
                // InterruptedException.
                Frame frame = framesQueue.take();
                // The send blocks this thread, so frames wait in the queue while the connection is
                // slow. NO_WRAP keeps the Base64 text on one line.
                wsClient.blockingSend(FRAME_DESTINATION, new VideoFrame(frameIndex.getAndIncrement(),
                        Base64.encodeToString(frame.getImage(), Base64.NO_WRAP), frame.getFrameType(), false));
            }
        } catch (InterruptedException ignored) {
            // stopped
        }
    }

    /**
     * Shows the notification; one that asks for an acknowledgement is acknowledged once shown.
     */
    private void show(Notification notification) {
        Notification.Message message = notification.getMessage();
        // The message text wins; the title is used when there is no message or the message has no
        // text.
        String text = message != null && message.getText() != null ? message.getText() : notification.getTitle();
        // A Toast must be shown from the UI thread.
        videoSurface.runOnUiThread(() -> Toast.makeText(videoSurface, text, Toast.LENGTH_LONG).show());
        // Only an explicit TRUE asks for an acknowledgement; null counts as no.
        if (Boolean.TRUE.equals(notification.getAck())) {
            notification.setAcknowledge(new NotificationAcknowledge() {
                @Override
                public void ack(String data) {
                    // Carries the session's videoId, the notification's name and the data given to
                    // ack.
                    wsClient.send(ACK_DESTINATION, new Ack(videoId, notification.getName(), data));
                }
            });
            notification.ack();
        }
    }

    private void answer(ScanFrameRequested request) {
        // Any named feature selects the barcode path; a null or empty map sends a plain scan
        // frame.
        if (request.getFeatures() != null && !request.getFeatures().isEmpty()) {
            // Example with two features and three attempts: if the first picture reads one barcode
            // and the second reads both, the second is sent. If no picture reads both, the third
            // is sent. With zero attempts, lastOrError errors, which is only logged.
            Map<BarcodeType, Area> features = new BarcodeFeatureMapper().map(request.getFeatures());
            // A picture every interval, until each barcode is read or the attempts run out; the last one answers
            disposables.add(scanFrames.getScanFrameWithBarcodes(request.getWidth(), request.getFase(), request.getQuality(),
                            features, request.getInterval(), request.getAttempts(), request.getArea())
                    .takeUntil(read -> read.getDecoderResults().size() == features.size())
                    .take(request.getAttempts())
                    .lastOrError()
                    .subscribe(read -> wsClient.send(FRAME_DESTINATION, new ScanFrameWithBarcodes(frameIndex.getAndIncrement(),
                                    Base64.encodeToString(read.getImage(), Base64.NO_WRAP), read.getDecoderResults())),
                            e -> Log.w(TAG, "Scan frame: " + e.getMessage())));
            return;
        }
        // The image string goes into the frame as given, without the Base64 step the other paths
        // apply.
        disposables.add(scanFrames.getScanFrame(request.getWidth(), request.getFase(), request.getQuality(), request.getArea())
                .subscribeOn(Schedulers.io())
                .subscribe(image -> wsClient.send(FRAME_DESTINATION, new VideoFrame(frameIndex.getAndIncrement(), image, FrameType.SCANNING, false)),
                        e -> Log.w(TAG, "Scan frame: " + e.getMessage())));
    }

    /**
     * Logs the error, reports it to the server, then hands the activity the error code and its
     * localised text. If no settings are loaded, the text is the message key itself, for example
     * "Camera.Error".
     */
    private void fail(ReportError error, String messageKey, String detail) {
        Log.w(TAG, error.getError() + ": " + detail);
        errorReports.report(new ErrorReportDetail(error.getError(), detail));
        videoSurface.onError(error.getError(), Messages.getErrorMessage(messageKey));
    }

    /**
     * Ends the session: capture, camera, frames and connection.
     */
    public void stop() {
        // Repeated calls do nothing.
        if (stopped) return;
        // Set before teardown, so the close triggered below is not reported as a lost connection.
        stopped = true;
        disposables.dispose();
        // Wakes the sender from its blocking take so that it exits.
        if (sender != null) sender.interrupt();
        if (streamingManager != null) streamingManager.setCaptureRunning(false);
        if (audio != null) audio.stop();
        if (cameraService != null) cameraService.release();
        if (wsClient != null) {
            // Both the session and its underlying client are disconnected.
            wsClient.disconnect();
            wsClient.getClient().disconnect();
        }
    }
}
