package eu.wellevex.stomp.dto;

/**
 * Stand-in (STOMP library, see eu.wellevex.stomp.Stomp): the connection's states. OPENED once
 * the server accepted the CONNECT; SERVER_DISCONNECT when the connection ended or failed without
 * the client asking; CLIENT_DISCONNECT when it ended on disconnect(); ERROR for an ERROR frame.
 */
public enum LifecycleEvent {
    OPENED, ERROR, SERVER_DISCONNECT, CLIENT_DISCONNECT
}
