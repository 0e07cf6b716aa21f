package eu.wellevex.sdklite.video.contract.dto.rest.response.compose;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The device an error happened on.
 */
@Getter
@AllArgsConstructor
public class UserEnvironment {
    private final String device;
    private final String osVersion;
}
