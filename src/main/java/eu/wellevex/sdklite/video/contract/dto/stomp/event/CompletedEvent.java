/*
 * Carries the id of a completed video, with Lombok accessors and equality.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import static lombok.AccessLevel.PUBLIC;

import lombok.Data;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = PUBLIC)
@Data
public class CompletedEvent {
    String videoId;
}
