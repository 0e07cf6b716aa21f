package eu.wellevex.stomp;

import java.util.Map;

/**
 * Stand-in for the video-ID SDK maker's STOMP library (not served): a small STOMP 1.2 client over
 * Java-WebSocket with the members the SDK calls.
 */
public class Stomp {

    public enum ConnectionProvider {
        JWS
    }

    /**
     * A client of the STOMP endpoint at url; the headers go with the WebSocket handshake. The
     * last flag (true from Android 7 on) changes nothing here.
     */
    public static StompClient over(ConnectionProvider provider, String url, Map<String, String> handshakeHeaders, boolean flag) {
        return new StompClient(url, handshakeHeaders);
    }
}
