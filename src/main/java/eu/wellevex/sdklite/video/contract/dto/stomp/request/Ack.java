/*
 * Carries an acknowledgement with a video id, a notification id and an input string. It can be
 * built empty, with all three values, or with only the input, and each field can be set
 * afterwards.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter @ToString @EqualsAndHashCode
@NoArgsConstructor @AllArgsConstructor
public class Ack {
    /**
     * Built by the no-args constructor, so all three fields start null.
     */
    public static Ack EMPTY = new Ack();
    private String videoId;
    private String notificationId;
    private String input;

    public void setInput(final String input) {
        this.input = input;
    }

    public void setNotificationId(final String notificationId) {
        this.notificationId = notificationId;
    }

    public void setVideoId(final String videoId) {
        this.videoId = videoId;
    }

    public String toString() {
        return "Ack(videoId=" + this.getVideoId() + ", notificationId=" + this.getNotificationId() + ", input=" + this.getInput() + ")";
    }

    /**
     * Leaves videoId and notificationId null, so only the input is carried.
     */
    public Ack(String input) {
        this.input = input;
    }

}
