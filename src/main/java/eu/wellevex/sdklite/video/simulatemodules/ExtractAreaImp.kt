/*
 * Crops a rectangle out of an encoded preview or picture frame and re-encodes the crop as JPEG at
 * quality 100. Both overloads take the same steps: they check the area against the source's stated
 * size, decode the bytes, cut out the sub-bitmap, compress it, and emit a new image that has the
 * area's size and keeps the source rotation. The work runs only when the Single is subscribed, on
 * whatever scheduler the caller picks.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import eu.wellevex.sdklite.video.domain.IExtractArea
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage

import io.reactivex.Single

import java.io.ByteArrayOutputStream

class ExtractAreaImp : IExtractArea {
    override fun run(
        picture: PreviewImage,
        area: Area
    ): Single<PreviewImage> {
        return Single.create { emitter ->
            if (area.x > picture.width || area.x < 0) { emitter.onError(IllegalArgumentException("x out of image")); return@create }
            if (area.y > picture.height || area.y < 0) { emitter.onError(IllegalArgumentException("y out of image")); return@create }
            // With the start checks above, this rejects an area that runs past the right edge. For
            // example, a source width of 640 with x 600 and an area width of 50 gives 650, so the
            // Single fails with an error before any decoding starts.
            if (area.x + area.width > picture.width) { emitter.onError(IllegalArgumentException("x out of image")); return@create }
            if (area.y + area.height > picture.height) { emitter.onError(IllegalArgumentException("y out of image")); return@create }

            // Decodes the full source. The result's width and height are taken from the area, not
            // from this decoded bitmap.
            val bitmap = BitmapFactory.decodeByteArray(picture.data, 0, picture.data.size)
            val areaBitmap = Bitmap.createBitmap(
                bitmap,
                area.x,
                area.y,
                area.width,
                area.height
            )

            val outputStream = ByteArrayOutputStream()
            // Quality 100 keeps the crop as close to the decoded pixels as JPEG allows, at the
            // cost of larger output bytes.
            areaBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                outputStream
            )

            emitter.onSuccess(
                PreviewImage(
                    outputStream.toByteArray(),
                    area.width,
                    area.height,
                    picture.rotation
                )
            )
        }
    }

    override fun run(
        picture: PictureImage,
        area: Area
    ): Single<PictureImage> {
        return Single.create { emitter ->
            if (area.x > picture.width || area.x < 0) { emitter.onError(IllegalArgumentException("x out of image")); return@create }
            if (area.y > picture.height || area.y < 0) { emitter.onError(IllegalArgumentException("y out of image")); return@create }
            if (area.x + area.width > picture.width) { emitter.onError(IllegalArgumentException("x out of image")); return@create }
            if (area.y + area.height > picture.height) { emitter.onError(IllegalArgumentException("y out of image")); return@create }

            // These are the same check, decode, crop and encode steps as the preview overload, but
            // they produce a PictureImage.
            val bitmap = BitmapFactory.decodeByteArray(picture.data, 0, picture.data.size)
            val areaBitmap = Bitmap.createBitmap(
                bitmap,
                area.x,
                area.y,
                area.width,
                area.height
            )

            val outputStream = ByteArrayOutputStream()
            areaBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                outputStream
            )

            emitter.onSuccess(
                PictureImage(
                    outputStream.toByteArray(),
                    area.width,
                    area.height,
                    picture.rotation
                )
            )
        }
    }

}
