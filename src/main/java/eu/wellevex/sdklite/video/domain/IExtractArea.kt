/*
 * Crops a preview or a picture to an area given in its own pixels, and returns the same kind of
 * image asynchronously.
 */
package eu.wellevex.sdklite.video.domain

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import io.reactivex.Single

interface IExtractArea {
    fun run(picture: PreviewImage, area: Area): Single<PreviewImage>

    fun run(picture: PictureImage, area: Area): Single<PictureImage>
}
