package eu.wellevex.sdklite.video.contract.dto.stomp.request;

import eu.wellevex.sdklite.video.contract.control.FrameType;
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult;

import java.util.List;

/**
 * The answer to a scan request with features: the scanning frame, and each barcode read in it as
 * {"barcodeType", "barcodeArea": {x, y, width, height} in the requested width's pixels, "decode"}.
 */
public class ScanFrameWithBarcodes extends VideoFrame {
    private final List<DecoderResult> barcodes;

    public ScanFrameWithBarcodes(int index, String image, List<DecoderResult> barcodes) {
        super(index, image, FrameType.SCANNING, false);
        this.barcodes = barcodes;
    }
}
