package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import android.graphics.Color
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

/**
 * Turns a camera preview in NV21 (the preview callbacks' default format) into an upright bitmap.
 */
class PreviewBitmapMapper : Mapper<PreviewImage, Bitmap>() {

    override fun map(model: PreviewImage): Bitmap {
        val width = model.width
        val height = model.height
        val data = model.data
        val turned = model.rotation % 180 != 0
        val outWidth = if (turned) height else width
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // One V,U pair covers each 2x2 block of luma.
                val lum = 1.164f * ((data[y * width + x].toInt() and 0xff) - 16)
                val chroma = width * height + (y shr 1) * width + (x and 1.inv())
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                // Clockwise turn: (x, y) goes to (h-1-y, x) at 90, (w-1-x, h-1-y) at 180, (y, w-1-x) at 270.
                val target = when (model.rotation) {
                    90 -> x * outWidth + (height - 1 - y)
                    180 -> (height - 1 - y) * outWidth + (width - 1 - x)
                    270 -> (width - 1 - x) * outWidth + y
                    else -> y * outWidth + x
                }
                pixels[target] = Color.rgb(
                    clamp(lum + 1.596f * v),
                    clamp(lum - 0.813f * v - 0.391f * u),
                    clamp(lum + 2.018f * u)
                )
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, if (turned) width else height, Bitmap.Config.ARGB_8888)
    }

    private fun clamp(value: Float): Int = value.toInt().coerceIn(0, 255)
}
