package eu.wellevex.sdklite.video.domain.frame.model

import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult

/**
 * A scanned frame (JPEG), the barcodes read in it, and the number of the attempt that took it.
 */
class ReaderResult(val image: ByteArray, val decoderResults: List<DecoderResult>, val index: Int)
