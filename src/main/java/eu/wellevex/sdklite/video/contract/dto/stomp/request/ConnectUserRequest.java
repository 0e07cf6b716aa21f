/*
 * Carries an SDP offer and a media profile for connecting a user. Lombok's @NonNull makes both
 * constructors throw on a null offer, and the profile defaults to VIDEO.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@Setter
public class ConnectUserRequest {
    private final String sdpOffer;
    private KurentoProfile profile = KurentoProfile.VIDEO;

    public ConnectUserRequest(@NonNull String sdpOffer) {
        this.sdpOffer = sdpOffer;
    }

    /**
     * A null profile is accepted here and replaces the VIDEO default.
     */
    public ConnectUserRequest(@NonNull String sdpOffer, KurentoProfile profile) {
        this.sdpOffer = sdpOffer;
        this.profile = profile;
    }

    public enum KurentoProfile {
        VIDEO, VIDEO_ONLY, AUDIO_ONLY
    }
}
