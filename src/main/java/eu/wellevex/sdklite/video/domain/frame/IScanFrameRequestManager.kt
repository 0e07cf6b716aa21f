/*
 * Answers the server's scan requests. getScanFrame gives one encoded frame, cropped to the area
 * when one is given. getScanFrameWithBarcodes emits ReaderResults for the requested barcode
 * features. VideoIDBaseService stops that stream at the first result where every feature is read,
 * or after the given number of attempts, and sends the last result.
 */
package eu.wellevex.sdklite.video.domain.frame

import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.Fase
import io.reactivex.Observable
import io.reactivex.Single

interface IScanFrameRequestManager {
    fun getScanFrameWithBarcodes(
        width: Int,
        fase: Fase,
        quality: Int,
        features: Map<BarcodeType, Area?>,
        interval: Long,
        attempts: Int,
        area: Area?
    ): Observable<ReaderResult>

    fun getScanFrame(width: Int, fase: Fase, quality: Int, area: Area?): Single<String>
}
