package eu.wellevex.sdklite.video.config;

import java.io.Serializable;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The video-ID server to use and the token that opens a session on it.
 */
@Getter
@AllArgsConstructor
public class Environment implements Serializable {
    private final URL url;
    private final String authorizationToken;
}
