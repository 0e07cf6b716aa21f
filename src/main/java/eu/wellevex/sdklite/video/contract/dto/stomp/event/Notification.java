/*
 * Models a notification with its action, type, message content and optional input request. Gson
 * reads the enum values from their lower-case JSON names. An optional NotificationAcknowledge
 * callback is kept until ack is called. ack stores the given data on the callback, runs it, then
 * drops it, so only the first call has an effect.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import static lombok.AccessLevel.PACKAGE;

import com.google.gson.annotations.SerializedName;

import eu.wellevex.sdklite.video.service.NotificationAcknowledge;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Notification {
    private String name;
    private NotificationAction action;
    private NotificationType type;
    private Integer ttl;
    private Boolean ack;
    private String title;
    private Message message;
    private Input input;
    private NotificationAcknowledge acknowledge;

    /**
     * Replaces Lombok's getter and returns UNKNOWN when no action was received, so callers can
     * switch on the result without a null check.
     */
    public NotificationAction getAction() {
        return this.action == null
                ? NotificationAction.UNKNOWN
                : this.action;
    }

    /**
     * Acknowledges without data by passing null to the callback.
     */
    public void ack() {
        ack(null);
    }

    public void ack(String data) {
        if (acknowledge != null) {
            acknowledge.setData(data);
            acknowledge.run();
            // Clearing the reference makes acknowledgement one-shot: a later call finds null and
            // returns without running anything.
            acknowledge = null;
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = PACKAGE)
    public static class Message {
        String text;
        String audio;
        String video;
        String image;
        String action;
        String action2;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @FieldDefaults(level = PACKAGE)
    public static class Input {
        InputType type;
        /**
         * Primitive, so it is 0 when no length is given.
         */
        int length;
    }

    public enum InputType {
        @SerializedName("string") STRING,
        @SerializedName("number") NUMBER
    }

    public enum NotificationType {
        @SerializedName("text") TEXT,
        @SerializedName("video") VIDEO,
        @SerializedName("image") IMAGE
    }

    /**
      Acción de la notificación. UNKNOWN se usa cuando no se recibe ninguna.
    **/
    public enum NotificationAction {
        @SerializedName("info") INFO,
        @SerializedName("warning") WARNING,
        @SerializedName("error") ERROR,
        @SerializedName("feedback") FEEDBACK,
        @SerializedName("input") INPUT,
        UNKNOWN
    }
}
