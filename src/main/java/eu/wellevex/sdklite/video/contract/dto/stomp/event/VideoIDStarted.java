package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Data;

/**
 * The session the server started: its id, and whether an agent attends it.
 */
@Data
public class VideoIDStarted {
    private String videoId;
    private boolean attended;
}
