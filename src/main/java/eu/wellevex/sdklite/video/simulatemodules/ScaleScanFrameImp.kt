/*
 * Resizes a preview or picture frame and re-encodes it as JPEG at the requested quality. Each
 * overload turns the image into a Bitmap through its injected mapper, scales it with filtering,
 * compresses it, and emits a new image that carries the scaled bitmap's actual size and the source
 * rotation. Target widths are rounded up to an even number, and for pictures the heights are as
 * well.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.graphics.Bitmap

import eu.wellevex.sdklite.video.domain.IScaleScanFrame
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

import io.reactivex.Single

import java.io.ByteArrayOutputStream

internal class ScaleScanFrameImp(
    private val pictureMapper: Mapper<PictureImage, Bitmap>,
    private val previewMapper: Mapper<PreviewImage, Bitmap>
) : IScaleScanFrame {

    override fun run(
        picture: PreviewImage,
        size: Size,
        quality: Int
    ): Single<PreviewImage> {
        return Single.create { emitter ->
            val width = if (size.width % 2 != 0) size.width + 1 else size.width
            val bitmapOriginal = previewMapper.map(picture)
            // The height keeps the source aspect ratio using the unrounded target width. For
            // example, a 1280x720 source with a target width of 641 gives a width of 642, a scale
            // of 0.5008 and a height of 360.
            val scale = (size.width).toFloat() / bitmapOriginal.width
            val bitmap = Bitmap.createScaledBitmap(
                bitmapOriginal,
                width,
                (bitmapOriginal.height * scale).toInt(),
                true
            )

            val outputStream = ByteArrayOutputStream()
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                outputStream
            )

            return@create emitter.onSuccess(
                PreviewImage(
                    outputStream.toByteArray(),
                    bitmap.width,
                    bitmap.height,
                    picture.rotation
                )
            )
        }
    }

    override fun run(
        picture: PictureImage,
        size: Size,
        quality: Int
    ): Single<PictureImage> {
        return Single.create { emitter ->
            val width = if (size.width % 2 != 0) size.width + 1 else size.width
            // Pictures use both target dimensions as given, after rounding to even. The aspect
            // ratio therefore follows the caller's Size rather than the source.
            val height = if (size.height % 2 != 0) size.height + 1 else size.height
            val bitmap = pictureMapper.map(picture)
            val scaleBitmap = Bitmap.createScaledBitmap(
                bitmap,
                width,
                height,
                true
            )

            val outputStream = ByteArrayOutputStream()
            scaleBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                quality,
                outputStream
            )

            return@create emitter.onSuccess(
                PictureImage(
                    outputStream.toByteArray(),
                    scaleBitmap.width,
                    scaleBitmap.height,
                    picture.rotation
                )
            )
        }
    }
}
