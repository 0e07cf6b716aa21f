/*
 * Holds SDK settings received in a REST response: an audio switch, message dictionaries keyed by
 * string, an ad hoc flag and connection data. Lombok generates accessors, equals and hashCode.
 */
package eu.wellevex.sdklite.video.contract.dto.rest.response;

import eu.wellevex.sdklite.video.contract.dto.rest.response.compose.MessagesDictionary;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PUBLIC)
public class SdkSettings {
    private AudioSettings audio;
    private Map<String, MessagesDictionary> messages;
    /**
     * Starts as true for any instance made with the default constructor until it is set otherwise.
     */
    boolean forceAdhoc = true;
    Connection connection;

    @Data
    @FieldDefaults(level = AccessLevel.PUBLIC)
    @AllArgsConstructor
    @NoArgsConstructor
    public class AudioSettings {
        private Boolean enabled;
    }
}
