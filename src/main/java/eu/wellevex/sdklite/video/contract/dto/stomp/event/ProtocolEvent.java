package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An event of the session, as the server sends it: its name and its payload, decoded into the
 * class that the name selects.
 */
@Data
@AllArgsConstructor
public class ProtocolEvent {
    private String event;
    private Object payload;
}
