package eu.wellevex.sdklite.video.contract.control;

/**
 * What a frame sent to the server is for: the video stream, a scan the server asked for, or face
 * detection.
 */
public enum FrameType {
    VIDEO, SCANNING, DETECTION
}
