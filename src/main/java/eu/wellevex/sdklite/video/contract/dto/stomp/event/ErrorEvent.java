package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.Data;

/**
 * Why the server failed the session.
 */
@Data
public class ErrorEvent {
    private String code;
    private String message;
}
