/*
 * Gives the base video activity two full-size SurfaceViews and a VideoIDLiteService built from the
 * inherited environment, document type, image view and REST client.
 */
package eu.wellevex.sdklite.video.ui;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.ViewGroup;

import eu.wellevex.sdklite.video.contract.api.rest.VideoService;
import eu.wellevex.sdklite.video.service.VideoIDLiteService;

public abstract class VideoLiteActivity extends VideoBaseActivity {

    private SurfaceView fullVideo;
    private SurfaceView pipVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are built before super.onCreate, so getFullVideo and getPipVideo return
        // non-null views if the base onCreate calls them.
        fullVideo = new SurfaceView(this);
        fullVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pipVideo = new SurfaceView(this);
        pipVideo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected VideoIDLiteService getVideoIDService() {

        // Each call builds a new service, and videoService falls back to VIDEO_ID when it is null.
        return new VideoIDLiteService(this,
                this.environment, documentType,
                videoService != null ? videoService : VideoService.VIDEO_ID,
                imageViewAux,
                this.restClient);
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
