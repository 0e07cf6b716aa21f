package eu.wellevex.sdklite.video.service;

import android.widget.ImageView;

import eu.wellevex.sdklite.video.config.Environment;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.network.RestClient;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;

/**
 * The base of the services written in Kotlin. Being Java, it keeps the base's hooks as Java
 * methods, so Kotlin reads isStreamingAdhoc() and getCurrentCamera() as properties and overrides
 * them as functions.
 */
public abstract class VideoIDBaseServiceKotlinBridge extends VideoIDBaseService {
    public VideoIDBaseServiceKotlinBridge(VideoBaseActivity activity, Environment environment, int docType, VideoService videoService, ImageView imageView, RestClient restClient) {
        super(activity, environment, docType, videoService, imageView, restClient);
    }
}
