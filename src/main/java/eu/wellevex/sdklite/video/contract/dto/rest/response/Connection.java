package eu.wellevex.sdklite.video.contract.dto.rest.response;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * Where the session's stream connects: a ws or wss URL.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Connection {
    String url;
}
