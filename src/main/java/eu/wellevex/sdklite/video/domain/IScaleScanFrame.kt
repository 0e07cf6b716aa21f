/*
 * Scales a preview or a picture to a target size and re-encodes it at the given quality, returning
 * the same kind of image asynchronously.
 */
package eu.wellevex.sdklite.video.domain

import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import io.reactivex.Single

interface IScaleScanFrame {
    fun run(picture: PreviewImage, size: Size, quality: Int): Single<PreviewImage>

    fun run(picture: PictureImage, size: Size, quality: Int): Single<PictureImage>
}
