package eu.wellevex.sdklite.video.contract.dto.stomp.event;

import eu.wellevex.sdklite.video.domain.model.Area;
import eu.wellevex.sdklite.video.domain.model.Fase;

import java.util.Map;

import lombok.Data;

/**
 * The server asks for a frame scaled to a width, at a JPEG quality, cropped to an area when one
 * is given. With features, the frame is a picture in which the barcodes are read, taken every
 * interval ms until all are read or the attempts run out.
 */
@Data
public class ScanFrameRequested {
    private int width;
    private Fase fase;
    private int quality;
    private Area area;
    private Map<String, Feature> features;
    private long interval;
    private int attempts;

    /**
     * A barcode to read: its type and where it is, if known.
     */
    @Data
    public static class Feature {
        private String type;
        private Roi roi;
    }

    @Data
    public static class Roi {
        private int x;
        private int y;
        private int width;
        private int height;
    }
}
