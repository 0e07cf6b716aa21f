/*
 * Connects to the video-identification STOMP endpoint over a websocket, turns incoming event
 * messages into ProtocolEvent objects and forwards them to the owning VideoIDBaseService, and
 * sends JSON or binary messages back. The constructor only builds the URL and the STOMP client, so
 * createWebSocketConnection must be called next to open the connection. The event topic is
 * subscribed only once the lifecycle reports OPENED. Incoming and outgoing JSON both go through
 * one static Gson whose ProtocolEvent adapter picks the payload type by event name, and all
 * subscriptions share one CompositeDisposable.
 */
package eu.wellevex.sdklite.video.network;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.CompletedEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.DetectionEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.DocumentSideScannedEventDetail;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ErrorEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.FlashOn;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLight;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.HighLights;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceServerInfo;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.NotificationEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.StatsReportScheduler;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoConnected;
import eu.wellevex.sdklite.video.contract.dto.stomp.event.VideoIDStarted;
import eu.wellevex.sdklite.video.json.NotificationDeserializer;
import eu.wellevex.sdklite.video.service.StickySessionsKt;
import eu.wellevex.sdklite.video.service.VideoIDBaseService;
import eu.wellevex.stomp.Stomp;
import eu.wellevex.stomp.StompClient;
import eu.wellevex.stomp.dto.StompHeader;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class WebSocketClient {

    private static final String TAG = WebSocketClient.class.getName();
    private static final String WEBSOCKET_CONTEXT = "videoid_stream";

    /**
     * Shared by all instances; only ProtocolEvent gets the custom deserializer, and every other
     * type uses the Gson defaults.
     */
    private static final Gson gson;

    private final VideoIDBaseService service;
    private final StompClient client;
    /**
     * Set by disconnect() so that a later server-side close is not reported through
     * onWebsocketDisconnected.
     */
    private boolean disconnectionRequested = false;

    /**
     * Monitors for the two blockingSend overloads; createWebSocketConnection also hands both of
     * them to the client as channel listeners.
     */
    private final Object waitingObject = new Object();
    private final Object waitingObjectBinary = new Object();

    static {

        // Maps each event name to the class its payload is parsed into. Several flows share the
        // same Started, Failed and Completed classes, and Flash.Off and StreamStats.Stop map to
        // Object because they carry no typed payload.
        final Map<String, Class<?>> eventClasses = new HashMap<>();
        eventClasses.put("FaceDetection.Attempted", DetectionEvent.class);
        eventClasses.put("RectDetection.Attempted", DetectionEvent.class);
        eventClasses.put("IceCandidate.Found", IceCandidate.class);
        eventClasses.put("ScanFrame.Requested", ScanFrameRequested.class);

        eventClasses.put("VideoID.Started", VideoIDStarted.class);
        eventClasses.put("VideoID.Failed", ErrorEvent.class);
        eventClasses.put("VideoID.Completed", CompletedEvent.class);

        eventClasses.put("VideoScan.Started", VideoIDStarted.class);
        eventClasses.put("VideoScan.Failed", ErrorEvent.class);
        eventClasses.put("VideoScan.Completed", CompletedEvent.class);

        eventClasses.put("SmileID.Started", VideoIDStarted.class);
        eventClasses.put("SmileID.Failed", ErrorEvent.class);
        eventClasses.put("SmileID.Completed", CompletedEvent.class);

        eventClasses.put("Video.Connected", VideoConnected.class);
        eventClasses.put("Video.Failed", ErrorEvent.class);
        eventClasses.put("Notification.Show", NotificationEvent.class);

        eventClasses.put("Flash.On", FlashOn.class);
        eventClasses.put("Flash.Off", Object.class);

        eventClasses.put("Highlight.Show", HighLights.class);

        eventClasses.put("StreamStats.Start", StatsReportScheduler.class);
        eventClasses.put("StreamStats.Stop", Object.class);

        eventClasses.put("DocumentSide.Scanned", DocumentSideScannedEventDetail.class);

        // Payloads that are generic lists need a full Type from TypeToken, since a Class cannot
        // express List<IceServerInfo>. Highlight.Show is in both maps, so NotificationDeserializer
        // decides which of the two applies.
        final Map<String, Type> eventTypes = new HashMap<>();
        eventTypes.put("IceServer.List", new TypeToken<List<IceServerInfo>>() {
        }.getType());
        eventTypes.put("Highlight.Show", new TypeToken<List<HighLight>>() {
        }.getType());


        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ProtocolEvent.class, new NotificationDeserializer(eventClasses, eventTypes));
        gson = builder.create();
    }


    public WebSocketClient(String wsURL, VideoIDBaseService service) {

        this(wsURL, null, service);
    }

    private WebSocketClient(String wsURL, SSLContext sslContext, VideoIDBaseService service) {
        this.service = service;

        // Appends the endpoint path exactly once: a base ending in "/api" or in "/api/" both
        // become ".../api/videoid_stream".
        wsURL = wsURL.endsWith("/") ? wsURL + WEBSOCKET_CONTEXT : wsURL + "/" + WEBSOCKET_CONTEXT;
        // A sticky-session query string is added only when one is set.
        if (StickySessionsKt.getStickySessionsJava() != null) {
            wsURL = wsURL + "?" + StickySessionsKt.getStickySessions();
        }

        // The last argument is true only on API level 24 (N) and above, and the shared
        // sticky-session headers are passed with the connection.
        this.client = Stomp.over(Stomp.ConnectionProvider.JWS,
                wsURL,
                StickySessionsKt.getHeadersJava(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void createWebSocketConnection(String authorizationToken, String protocolVersion, VideoService videoService) {

        // Server and client heartbeats are both 2000 ms. The STOMP CONNECT headers carry the
        // token, the protocol version and the video type name.
        this.client.withServerHeartbeat(2000).withClientHeartbeat(2000).withReconnect(1,0).connect(Arrays.asList(
                new StompHeader("authorization", authorizationToken),
                new StompHeader("communicationProtocol", protocolVersion),
                new StompHeader("videoType", videoService.getName())
        ));
        this.client.addChannelListener(waitingObject);
        this.client.addChannelListener(waitingObjectBinary);

        // Nothing is subscribed until OPENED arrives, so no topic is requested before the
        // connection is up.
        compositeDisposable.add(client.lifecycle().subscribe(lifecycleEvent -> {
            switch (lifecycleEvent) {
                case OPENED:
                    Log.d(TAG, "Stomp connection opened");
                    this.subscribe();
                    break;
                // An unrequested server close is reported to the service. In both cases every
                // subscription is disposed, and a disposed CompositeDisposable disposes anything
                // added later, so this instance cannot subscribe again.
                case SERVER_DISCONNECT:
                    Log.d(TAG, "Stomp connection closed");
                    if (!disconnectionRequested) {
                        WebSocketClient.this.service.onWebsocketDisconnected();
                    }
                    compositeDisposable.dispose();
                    break;
                // A client-side disconnect is always reported, whatever disconnectionRequested
                // holds.
                case CLIENT_DISCONNECT:
                    WebSocketClient.this.service.onWebsocketDisconnected();
                    break;
                default:
                    break;
            }
        }));
    }

    private void subscribe() {

        // Each payload is parsed on an io thread into a ProtocolEvent and handed to
        // service.onVideoEvent. A parse or stream error ends the subscription and is reported as a
        // disconnect.
        compositeDisposable.add(client.topic("/user/videoId.event")
                .subscribeOn(Schedulers.io())
                .map(m -> gson.fromJson(m.getPayload(), ProtocolEvent.class))
                .subscribe(this.service::onVideoEvent, error -> {
                    Log.d(TAG, "subscribe error: " + error.getMessage());
                    WebSocketClient.this.service.onWebsocketDisconnected();
                }));
    }

    public void send(String destination, Object payload) {
        this.internalSend(destination, payload);
    }

    public void send(String destination, byte[] payload) {
        this.internalSend(destination, payload);
    }

    public void blockingSend(String destination, Object payload) {
        // The monitor is held while sending and released by wait(). An interrupt ends the wait too,
        // and the thread's interrupt flag is set again so the caller can see it.
        synchronized (waitingObject) {
            // The send happens while the monitor is held, so a notify that needs the same monitor
            // cannot run before this thread is waiting.
            this.internalSend(destination, payload);
            Log.d(TAG, "waiting");
            try {
                waitingObject.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "waiting finished");
        }
    }

    /**
     * Same pattern as the object overload but with its own monitor, so text and binary blocking
     * sends wait independently.
     */
    public void blockingSend(String destination, byte[] payload) {
        synchronized (waitingObjectBinary) {
            this.internalSend(destination, payload);
            Log.d(TAG, "waiting");
            try {
                waitingObjectBinary.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Log.d(TAG, "waiting finished");
        }
    }

    private void internalSend(String destination, Object payload) {
        // The payload is serialized with the static Gson and sent asynchronously on an io thread.
        // The log line below only means the send was scheduled, and a failure is logged but never
        // reaches the caller.
        String objAsJson = gson.toJson(payload);
        this.client.send(destination, objAsJson).subscribeOn(Schedulers.io())
                .subscribe(() -> { }, throwable -> Log.e(TAG, "Test sending message to: " + destination));
        Log.d(TAG, "Send completed: " + destination);
    }


    private void internalSend(String destination, byte[] payload) {

        // The bytes go out as they are, without Gson, and a failure is only logged.
        this.client.send(destination, payload).subscribeOn(Schedulers.io())
                .subscribe(() -> { }, throwable -> Log.e(TAG, "Binary sending message to: " + destination));
        Log.d(TAG, "Send Binary completed: " + destination);
    }


    public StompClient getClient() {
        return this.client;
    }

    public void disconnect() {

        // Only records the request and does not close anything; when the client is null or not
        // connected it has no effect.
        if (this.client != null && this.client.isConnected()) {
            disconnectionRequested = true;
        }
    }
}
