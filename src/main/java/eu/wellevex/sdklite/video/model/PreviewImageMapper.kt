package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import eu.wellevex.sdklite.video.contract.control.FrameType
import eu.wellevex.sdklite.video.control.Frame
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import java.io.ByteArrayOutputStream

/**
 * Turns a camera preview into a frame of the stream: upright, scaled to the output size (turned
 * with the image), JPEG at the current quality, of the current phase.
 */
class PreviewImageMapper(
    private val phase: () -> FrameType,
    private val quality: () -> Int,
    private val outputVideoSize: Size
) : Mapper<PreviewImage, Frame>() {

    private val bitmapMapper = PreviewBitmapMapper()

    override fun map(model: PreviewImage): Frame {
        val upright = bitmapMapper.map(model)
        val turned = model.rotation % 180 != 0
        val scaled = Bitmap.createScaledBitmap(
            upright,
            if (turned) outputVideoSize.height else outputVideoSize.width,
            if (turned) outputVideoSize.width else outputVideoSize.height,
            true
        )
        val outputStream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality(), outputStream)
        return Frame(outputStream.toByteArray(), phase())
    }
}
