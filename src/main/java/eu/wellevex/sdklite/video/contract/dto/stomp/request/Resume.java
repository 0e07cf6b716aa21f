/*
 * Wraps one ResumeType. Each of the three static instances holds a different type for reuse. Gson
 * maps the constants to the names Ack, Timeout and Continue when writing and reading JSON.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter @ToString @EqualsAndHashCode
@AllArgsConstructor
public class Resume {
    public static Resume CONTINUE = new Resume(ResumeType.CONTINUE);
    public static Resume ACK = new Resume(ResumeType.ACK);
    public static Resume TIMEOUT = new Resume(ResumeType.TIMEOUT);
    private ResumeType type;

    public void setType(final ResumeType type) {
        this.type = type;
    }

    public enum ResumeType {
        @SerializedName("Ack")
        ACK,

        @SerializedName("Timeout")
        TIMEOUT,

        @SerializedName("Continue")
        CONTINUE
    }
}
