/*
 * Decodes a picture's JPEG bytes with BitmapFactory. The width, height and rotation fields are not
 * applied, so the bitmap keeps its encoded orientation.
 */
package eu.wellevex.sdklite.video.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

/**
 * Decodes a picture's JPEG into a bitmap.
 */
class PictureBitmapMapper : Mapper<PictureImage, Bitmap>() {
    /**
     * inverseMap keeps Mapper's default, so only this direction of mapping works.
     */
    override fun map(model: PictureImage): Bitmap = BitmapFactory.decodeByteArray(model.data, 0, model.data.size)
}
