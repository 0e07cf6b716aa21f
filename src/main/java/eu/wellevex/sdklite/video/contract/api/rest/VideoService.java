package eu.wellevex.sdklite.video.contract.api.rest;

public enum VideoService {
    VIDEO_ID("VideoID"),
    VIDEO_SCAN("VideoScan"),
    SMILE_ID("SmileID");

    private final String name;

    VideoService(String name) {
        this.name = name;
    }

    /**
     * The service's name on the server: the videoType of the stream and the prefix of its session
     * events (VideoID.Started, VideoID.Completed, ...).
     */
    public String getName() {
        return name;
    }
}
