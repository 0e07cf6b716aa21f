package eu.wellevex.sdklite.video.domain.barcode.model

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType

/**
 * A barcode found in a picture: its image, where it is, and what it reads.
 */
class DecoderResult(val barcodeType: BarcodeType, val barcodeImage: ByteArray?, val barcodeArea: Area, val decode: String?)
