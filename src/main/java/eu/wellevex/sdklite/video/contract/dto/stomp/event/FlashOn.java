package eu.wellevex.sdklite.video.contract.dto.stomp.event;

/**
 * Payload of a session event; the SDK reads none of its fields.
 */
public class FlashOn {
}
