/*
 * Describes one frame sent over the stream: its index, image string, last-frame marker and two
 * flags derived from a FrameType. The constructor stores the type and calls setFrameType, which
 * sets at most one of scanningFrame and detectionFrame. frameType is transient, so Java
 * serialization and Gson's default settings leave it out, and a receiver sees only the two
 * booleans.
 */
package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import eu.wellevex.sdklite.video.contract.control.FrameType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class VideoFrame {
    private final int index;
    private final String image;
    private boolean scanningFrame;
    private boolean detectionFrame;
    private final boolean lastFrame;

    @Getter
    private transient FrameType frameType;

    public VideoFrame(int index, String image, FrameType frameType, boolean lastFrame) {
        this.index = index;
        this.image = image;
        this.lastFrame = lastFrame;
        this.frameType = frameType;
        this.setFrameType(frameType);
    }

    public int getIndex() {
        return this.index;
    }

    public String getImage() {
        return this.image;
    }

    public boolean isScanningFrame() {
        return this.scanningFrame;
    }

    public boolean isDetectionFrame() {
        return this.detectionFrame;
    }

    public boolean isLastFrame() {
        return this.lastFrame;
    }

    /**
     * Only the flags change; getFrameType still returns the value given to the constructor.
     */
    public void setFrameType(FrameType frameType) {
        // A null frameType throws NullPointerException here, including from the constructor.
        // SCANNING gives scanning true and detection false, DETECTION gives the reverse, and any
        // other type leaves both false.
        switch (frameType) {
            case SCANNING:
                this.scanningFrame = true;
                this.detectionFrame = false;
                break;
            case DETECTION:
                this.scanningFrame = false;
                this.detectionFrame = true;
                break;
            default:
                this.scanningFrame = false;
                this.detectionFrame = false;
                break;
        }

    }

    /**
     * Sets this flag alone, so unlike setFrameType both flags can end up true.
     */
    public void setDetectionFrame(final boolean detectionFrame) {
        this.detectionFrame = detectionFrame;
    }

    public void setScanningFrame(final boolean scanningFrame) {
        this.scanningFrame = scanningFrame;
    }

    public String toString() {
        return "VideoFrame(index=" + this.getIndex() + ", image=" + this.getImage() + ", scanningFrame=" + this.isScanningFrame() + ", detectionFrame=" + this.isDetectionFrame() + ", lastFrame=" + this.isLastFrame() + ", frameType=" + this.getFrameType() + ")";
    }

}
