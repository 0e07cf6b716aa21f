package eu.wellevex.sdk.videoid;

import android.os.Bundle;
import android.view.SurfaceView;

import eu.wellevex.sdk.video.service.VideoIDService;
import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.ui.VideoBaseActivity;

/**
 * The video identification screen: a VideoIDService session, the camera full screen and the
 * agent's video, when there is one, in the second surface.
 */
public class VideoIDActivity extends VideoBaseActivity {

    private SurfaceView fullVideo;
    private SurfaceView pipVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        videoService = VideoService.VIDEO_ID;
        fullVideo = new SurfaceView(this);
        pipVideo = new SurfaceView(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected VideoIDService getVideoIDService() {
        return new VideoIDService(this, environment, documentType, videoService, imageViewAux, restClient);
    }

    @Override
    public SurfaceView getFullVideo() {
        return fullVideo;
    }

    @Override
    public SurfaceView getPipVideo() {
        return pipVideo;
    }
}
