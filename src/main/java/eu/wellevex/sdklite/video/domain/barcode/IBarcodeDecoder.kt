package eu.wellevex.sdklite.video.domain.barcode

import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.PictureImage
import io.reactivex.Single

/**
 * Finds the barcodes of the given types in a picture, each in its area or anywhere when the area is null.
 */
interface IBarcodeDecoder {
    fun run(features: Map<BarcodeType, Area?>, picture: PictureImage): Single<List<DecoderResult>>
}
