/*
 * Wraps a single Notification as an event payload, with Lombok accessors, equality and both
 * constructors.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class NotificationEvent {
    private Notification notification;
}
