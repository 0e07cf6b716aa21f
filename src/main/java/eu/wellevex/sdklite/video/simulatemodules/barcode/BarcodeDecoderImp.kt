package eu.wellevex.sdklite.video.simulatemodules.barcode

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.pdf417.PDF417Reader
import com.google.zxing.qrcode.QRCodeReader
import eu.wellevex.sdklite.video.domain.barcode.IBarcodeDecoder
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import io.reactivex.Single

/**
 * Reads PDF417 and QR codes (ZXing) in a picture: one result for each type found, inside its
 * area when it has one, else anywhere. UNKNOWN types are not looked for. The result's area is the
 * box of the points ZXing located, in the picture's pixels; no image of the code is kept.
 */
class BarcodeDecoderImp(private val pictureMapper: Mapper<PictureImage, Bitmap>) : IBarcodeDecoder {

    override fun run(features: Map<BarcodeType, Area?>, picture: PictureImage): Single<List<DecoderResult>> =
        Single.fromCallable {
            val bitmap = pictureMapper.map(picture)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            features.mapNotNull { (type, area) -> decode(type, area, source) }
        }

    private fun decode(type: BarcodeType, area: Area?, source: LuminanceSource): DecoderResult? {
        val reader = when (type) {
            BarcodeType.PDF417 -> PDF417Reader()
            BarcodeType.QR_CODE -> QRCodeReader()
            BarcodeType.UNKNOWN -> return null
        }
        val region = area?.let { source.crop(it.x, it.y, it.width, it.height) } ?: source
        val result = try {
            reader.decode(BinaryBitmap(HybridBinarizer(region)), mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: ReaderException) {
            return null
        }
        // The points are in the region's pixels: moved back by the area's corner
        val points = result.resultPoints.filterNotNull()
        val xs = points.map { it.x.toInt() + (area?.x ?: 0) }
        val ys = points.map { it.y.toInt() + (area?.y ?: 0) }
        return DecoderResult(type, null, Area(xs.min(), ys.min(), xs.max() - xs.min(), ys.max() - ys.min()), result.text)
    }
}
