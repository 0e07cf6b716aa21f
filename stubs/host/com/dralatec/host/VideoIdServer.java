/*
 * Runs two local listeners on ports the system picks: an HttpServer whose single handler answers
 * every /v2/ request, and a WebSocket server, started first and awaited through a latch, that
 * attaches a Session to each connection on the stream path and drops it from the shared list on
 * close. Each Session parses STOMP frames, advances its own flags as frames arrive, and feeds the
 * token, document type, read code and accepted images into one SHA-256 digest whose first 24 hex
 * digits become the completed id. A single scheduler thread, shared by all sessions, fires the
 * timeout, which does nothing once a session has finished.
 */
package com.dralatec.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.wellevex.stomp.dto.StompHeader;
import eu.wellevex.stomp.dto.StompMessage;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video-ID server, on 127.0.0.1: the SDK settings and error reports over HTTP
 * (bearer token required), and the session over STOMP on a WebSocket at /v2/videoid_stream.
 *
 * A session: on SUBSCRIBE to /user/videoId.event it sends IceServer.List; on the start message it
 * sends &lt;videoType&gt;.Started, Flash.On and a notification to acknowledge. The settings enable
 * audio, and the session counts the bytes of the binary frames sent to /app/videoId.audio. After
 * the Ack and three stream frames it asks for a scan of the document with its PDF417 code, in the
 * lower half of the frame (ScanFrame.Requested); a usable scan (a JPEG with content) in which the
 * code read DOCUMENT_CODE gets Flash.Off and DocumentSide.Scanned, and then, after FACE_FRAMES usable
 * detection frames and once audio has arrived, &lt;videoType&gt;.Completed with an id computed from
 * the token, the document type, the text read and the scan and frames received. An unusable scan,
 * a code not read as printed, or no end within TIME_LIMIT_S seconds, gets &lt;videoType&gt;.Failed
 * with the code DOCUMENT_NOT_READABLE, BARCODE_NOT_READABLE or TIMEOUT. It prints a line when a
 * session ends: the text read and the audio bytes received.
 */
public class VideoIdServer {
    public static final int FACE_FRAMES = 5;
    public static final int TIME_LIMIT_S = 30;
    /** The text of the PDF417 code printed on the document (Cameras shows it). */
    public static final String DOCUMENT_CODE = "IDGTM0012345678<<DOE<<JANE<<1990-04-12";

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final Stream stream = new Stream();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<String> errorReports = new CopyOnWriteArrayList<>();
    private volatile String lastVideoId;

    public VideoIdServer() throws IOException, InterruptedException {
        stream.start();
        stream.started.await();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/v2/", this::handle);
        http.start();
    }

    /** The environment URL to hand to the client's eid.endpoint setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v2";
    }

    /** Where the session's stream is, as the settings give it. */
    public String streamUrl() {
        return "ws://127.0.0.1:" + stream.getPort() + "/v2";
    }

    /** The id that the last completed session was given. */
    public String lastVideoId() {
        return lastVideoId;
    }

    /** The bodies of the error reports received. */
    public List<String> errorReports() {
        return errorReports;
    }

    /** Sends an event to every open session. */
    public void push(String event, Object payload) {
        for (Session session : sessions) session.emit(event, payload);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        stream.stop();
        timer.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String answer = "";
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            status = 401;
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v2/sdk/settings")) {
            status = 200;
            answer = gson.toJson(Map.of(
                    "forceAdhoc", true,
                    "audio", Map.of("enabled", true),
                    "connection", Map.of("url", streamUrl()),
                    "messages", Map.of("en", Map.of("errors", Map.of(
                            "Camera.Error", "The camera can't be used",
                            "Connection.Error", "The connection to the server was lost")))));
        } else if (exchange.getRequestMethod().equals("POST") && path.matches("/v2/(videoid|videoscan|smileid)/errors")) {
            status = 204;
            errorReports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JPEG that decodes and isn't one flat shade (a covered or dark camera). */
    private static boolean usable(byte[] jpeg) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (image == null) return false;
            int min = 255;
            int max = 0;
            for (int y = 0; y < image.getHeight(); y += 4) {
                for (int x = 0; x < image.getWidth(); x += 4) {
                    int rgb = image.getRGB(x, y);
                    int lum = (((rgb >> 16) & 0xff) * 3 + ((rgb >> 8) & 0xff) * 6 + (rgb & 0xff)) / 10;
                    min = Math.min(min, lum);
                    max = Math.max(max, lum);
                }
            }
            return max - min > 32;
        } catch (IOException e) {
            return false;
        }
    }

    private class Stream extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Stream() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith("/v2/videoid_stream")) {
                conn.close(1008, "Unknown path");
                return;
            }
            Session session = new Session(conn);
            conn.setAttachment(session);
            sessions.add(session);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            onMessage(conn, ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            StompMessage frame = StompMessage.parse(Arrays.copyOfRange(message.array(), message.position(), message.limit()));
            Session session = conn.getAttachment();
            if (frame != null && session != null) session.on(frame);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            sessions.remove((Session) conn.getAttachment());
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
        }
    }

    private class Session {
        private final WebSocket conn;
        private final MessageDigest digest;
        private String token;
        private String videoType;
        private String subscription;
        private String videoId;
        private boolean acknowledged;
        private boolean scanRequested;
        private boolean documentRead;
        private boolean finished;
        private String barcode;
        private long audioBytes;
        private int streamFrames;
        private int faceFrames;
        private int messages;

        Session(WebSocket conn) {
            this.conn = conn;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void on(StompMessage frame) {
            switch (frame.getCommand()) {
                case "CONNECT":
                    token = frame.findHeader("authorization");
                    videoType = frame.findHeader("videoType");
                    if (token == null || token.isBlank()) {
                        send(new StompMessage("ERROR", List.of(new StompHeader("message", "Unauthorized")), null));
                        conn.close();
                        return;
                    }
                    send(new StompMessage("CONNECTED", List.of(new StompHeader("version", "1.2"), new StompHeader("heart-beat", "0,0")), null));
                    break;
                case "SUBSCRIBE":
                    if ("/user/videoId.event".equals(frame.findHeader("destination"))) {
                        subscription = frame.findHeader("id");
                        emit("IceServer.List", Collections.emptyList());
                    }
                    break;
                case "SEND":
                    if ("/app/videoId.audio".equals(frame.findHeader("destination"))) {
                        audioBytes += Long.parseLong(frame.findHeader("content-length"));
                        break;
                    }
                    JsonObject body = JsonParser.parseString(frame.getPayload()).getAsJsonObject();
                    switch (String.valueOf(frame.findHeader("destination"))) {
                        case "/app/videoId.start":
                            start(body.get("documentType").getAsInt());
                            break;
                        case "/app/videoId.ack":
                            acknowledged |= videoId != null && body.has("videoId") && videoId.equals(body.get("videoId").getAsString())
                                    && "document.front".equals(body.get("notificationId").getAsString());
                            break;
                        case "/app/videoId.frame":
                            frame(body);
                            break;
                        default:
                            break;
                    }
                    break;
                case "DISCONNECT":
                    conn.close();
                    break;
                default:
                    break;
            }
        }

        private void start(int documentType) {
            digest.update((token + "|" + documentType).getBytes(StandardCharsets.UTF_8));
            videoId = UUID.randomUUID().toString();
            emit(videoType + ".Started", Map.of("videoId", videoId, "attended", false));
            emit("Flash.On", Map.of());
            emit("Notification.Show", Map.of("notification", Map.of("name", "document.front", "action", "info",
                    "type", "text", "ttl", 3000, "ack", true, "title", "Document",
                    "message", Map.of("text", "Show the front of your document"))));
            timer.schedule(() -> fail("TIMEOUT", "No usable video in time"), TIME_LIMIT_S, TimeUnit.SECONDS);
        }

        private void frame(JsonObject frame) {
            byte[] image = Base64.getMimeDecoder().decode(frame.get("image").getAsString());
            if (frame.get("scanningFrame").getAsBoolean()) {
                if (!usable(image)) {
                    fail("DOCUMENT_NOT_READABLE", "The document can't be read in the scan");
                    return;
                }
                for (JsonElement read : frame.has("barcodes") ? frame.getAsJsonArray("barcodes") : new JsonArray()) {
                    if (read.getAsJsonObject().get("barcodeType").getAsString().equals("PDF417")) {
                        barcode = read.getAsJsonObject().get("decode").getAsString();
                    }
                }
                if (!DOCUMENT_CODE.equals(barcode)) {
                    fail("BARCODE_NOT_READABLE", "The document's code can't be read in the scan");
                    return;
                }
                digest.update(barcode.getBytes(StandardCharsets.UTF_8));
                digest.update(image);
                documentRead = true;
                emit("Flash.Off", Map.of());
                emit("DocumentSide.Scanned", Map.of());
            } else if (frame.get("detectionFrame").getAsBoolean()) {
                if (!documentRead || !usable(image)) return;
                digest.update(image);
                if (++faceFrames >= FACE_FRAMES && audioBytes > 0 && !finished) {
                    finished = true;
                    ended();
                    lastVideoId = HexFormat.of().formatHex(digest.digest()).substring(0, 24);
                    emit(videoType + ".Completed", Map.of("videoId", lastVideoId));
                }
            } else if (acknowledged && ++streamFrames == 3 && !scanRequested) {
                scanRequested = true;
                emit("ScanFrame.Requested", Map.of("width", 320, "fase", "BACK", "quality", 90, "interval", 500, "attempts", 4,
                        "features", Map.of("document", Map.of("type", "PDF417",
                                "roi", Map.of("x", 0, "y", 120, "width", 320, "height", 120)))));
            }
        }

        synchronized void fail(String code, String message) {
            if (finished) return;
            finished = true;
            ended();
            emit(videoType + ".Failed", Map.of("code", code, "message", message));
        }

        private void ended() {
            System.out.println("video-ID server: session ended, code read " + (barcode == null ? "none" : "\"" + barcode + "\"")
                    + ", audio received " + audioBytes + " bytes");
        }

        synchronized void emit(String event, Object payload) {
            Map<String, Object> envelope = Map.of("event", event, "payload", payload);
            send(new StompMessage("MESSAGE", List.of(new StompHeader("destination", "/user/videoId.event"),
                    new StompHeader("subscription", String.valueOf(subscription)),
                    new StompHeader("message-id", String.valueOf(++messages)),
                    new StompHeader("content-type", "application/json")),
                    gson.toJson(envelope).getBytes(StandardCharsets.UTF_8)));
        }

        private void send(StompMessage message) {
            if (conn.isOpen()) conn.send(new String(message.compile(), StandardCharsets.UTF_8));
        }
    }
}
