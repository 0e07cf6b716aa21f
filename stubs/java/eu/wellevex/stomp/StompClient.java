/*
 * Runs a STOMP 1.2 session over one Java-WebSocket connection. connect opens the socket, the
 * CONNECT frame goes out once it is open, and a CONNECTED reply marks the client connected, starts
 * heart-beats and emits OPENED. Incoming MESSAGE frames are routed by their subscription header to
 * the emitter that topic registered, and ERROR frames are logged and emitted. A close before
 * CONNECTED is retried, up to the set number of attempts and after the set delay, unless
 * disconnect was called. The heart-beat values are read when the socket opens, so the with-methods
 * belong before connect.
 */
package eu.wellevex.stomp;

import android.util.Log;

import eu.wellevex.stomp.dto.LifecycleEvent;
import eu.wellevex.stomp.dto.StompHeader;
import eu.wellevex.stomp.dto.StompMessage;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Action;
import io.reactivex.subjects.BehaviorSubject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in (STOMP library, see Stomp): a STOMP 1.2 client on one WebSocket. Topics are
 * subscribed while observed; sends complete once written and then wake the channel listeners
 * (objects waited on by blocking senders); the lifecycle replays the connection's last state.
 */
public class StompClient {
    private static final String TAG = StompClient.class.getSimpleName();

    private final String url;
    private final Map<String, String> handshakeHeaders;
    private final BehaviorSubject<LifecycleEvent> lifecycle = BehaviorSubject.create();
    private final Map<String, ObservableEmitter<StompMessage>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicInteger subscriptionIds = new AtomicInteger();
    private final List<Object> channelListeners = new CopyOnWriteArrayList<>();
    private int serverHeartbeat;
    private int clientHeartbeat;
    private int reconnectAttempts;
    private int reconnectDelay;
    private WebSocketClient socket;
    private ScheduledExecutorService heartbeats;
    private volatile boolean connected;
    private volatile boolean disconnecting;

    StompClient(String url, Map<String, String> handshakeHeaders) {
        this.url = url;
        this.handshakeHeaders = handshakeHeaders;
    }

    /** The interval, in ms, of the server's heart-beats that the client asks for (0: none). */
    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    /** The interval, in ms, of the heart-beats the client offers to send (0: none). */
    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    /** How often, and after how many ms, a connection that fails to open is tried again. */
    public StompClient withReconnect(int attempts, int delayMs) {
        reconnectAttempts = attempts;
        reconnectDelay = delayMs;
        return this;
    }

    public void addChannelListener(Object monitor) {
        channelListeners.add(monitor);
    }

    public Observable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect(List<StompHeader> headers) {
        socket = new WebSocketClient(URI.create(url), handshakeHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                List<StompHeader> connect = new ArrayList<>(headers);
                connect.add(new StompHeader("accept-version", "1.2"));
                connect.add(new StompHeader("host", URI.create(url).getHost()));
                connect.add(new StompHeader("heart-beat", clientHeartbeat + "," + serverHeartbeat));
                write(new StompMessage("CONNECT", connect, null));
            }

            @Override
            public void onMessage(String text) {
                received(StompMessage.parse(text.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                received(StompMessage.parse(Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit())));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed(reason);
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "WebSocket: " + e.getMessage());
            }
        };
        socket.connect();
    }

    private void received(StompMessage frame) {
        if (frame == null) return;
        switch (frame.getCommand()) {
            case "CONNECTED":
                connected = true;
                startHeartbeats(frame.findHeader("heart-beat"));
                lifecycle.onNext(LifecycleEvent.OPENED);
                break;
            case "MESSAGE":
                ObservableEmitter<StompMessage> subscriber = subscriptions.get(String.valueOf(frame.findHeader("subscription")));
                if (subscriber != null) subscriber.onNext(frame);
                break;
            case "ERROR":
                Log.w(TAG, "Server error: " + frame.findHeader("message"));
                lifecycle.onNext(LifecycleEvent.ERROR);
                break;
            default:
                break;
        }
    }

    /** Heart-beats go out at the slower of what the client offers and the server asks, if both do. */
    private void startHeartbeats(String serverHeader) {
        int asked = serverHeader == null ? 0 : Integer.parseInt(serverHeader.split(",")[1].trim());
        if (clientHeartbeat <= 0 || asked <= 0) return;
        heartbeats = Executors.newSingleThreadScheduledExecutor();
        int interval = Math.max(clientHeartbeat, asked);
        heartbeats.scheduleAtFixedRate(() -> socket.send("\n"), interval, interval, TimeUnit.MILLISECONDS);
    }

    private void closed(String reason) {
        boolean wasConnected = connected;
        connected = false;
        if (heartbeats != null) heartbeats.shutdown();
        if (!wasConnected && !disconnecting && reconnectAttempts-- > 0) {
            new Thread(() -> {
                try {
                    Thread.sleep(reconnectDelay);
                    socket.reconnect();
                } catch (InterruptedException ignored) {
                    // given up
                }
            }).start();
            return;
        }
        Log.d(TAG, "Closed: " + reason);
        lifecycle.onNext(disconnecting ? LifecycleEvent.CLIENT_DISCONNECT : LifecycleEvent.SERVER_DISCONNECT);
    }

    /** Messages sent to the destination, subscribed while observed. */
    public Observable<StompMessage> topic(String destination) {
        return Observable.create(emitter -> {
            String id = String.valueOf(subscriptionIds.incrementAndGet());
            subscriptions.put(id, emitter);
            emitter.setCancellable(() -> {
                subscriptions.remove(id);
                if (connected) write(new StompMessage("UNSUBSCRIBE", List.of(new StompHeader("id", id)), null));
            });
            write(new StompMessage("SUBSCRIBE", List.of(new StompHeader("id", id), new StompHeader("destination", destination)), null));
        });
    }

    /** A text frame. */
    public Completable send(String destination, String payload) {
        return sent(() -> write(new StompMessage("SEND", List.of(new StompHeader("destination", destination),
                new StompHeader("content-type", "application/json")), payload.getBytes(StandardCharsets.UTF_8))));
    }

    /** A binary frame. */
    public Completable send(String destination, byte[] payload) {
        return sendBinary(new StompMessage("SEND", List.of(new StompHeader("destination", destination),
                new StompHeader("content-type", "application/octet-stream")), payload));
    }

    public Completable sendBinary(StompMessage message) {
        return sent(() -> socket.send(message.compile()));
    }

    private Completable sent(Action write) {
        return Completable.fromAction(write).doFinally(() -> {
            for (Object monitor : channelListeners) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
        });
    }

    private void write(StompMessage message) {
        socket.send(new String(message.compile(), StandardCharsets.UTF_8));
    }

    /** Sends DISCONNECT and closes; the lifecycle then shows CLIENT_DISCONNECT. */
    public void disconnect() {
        disconnecting = true;
        if (connected) write(new StompMessage("DISCONNECT", List.of(), null));
        socket.close();
    }
}
