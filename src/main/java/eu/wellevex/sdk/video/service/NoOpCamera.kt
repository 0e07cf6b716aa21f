/*
 * Camera that does nothing: lifecycle calls are empty, the preview size is fixed, and its streams
 * never emit.
 */
package eu.wellevex.sdk.video.service

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size

import io.reactivex.Completable
import io.reactivex.Single

class NoOpCamera : ICamera {
    override fun startPreview() = Unit

    override fun getPreviewSize(): Size = Size(1, 1)

    /**
     * The create block never touches its emitter, so subscribers get neither a value nor an error.
     */
    override fun takePreview(): Single<PreviewImage> {
        return Single.create { }
    }

    override fun takePicture(): Single<PictureImage> {
        return Single.create { }
    }

    override fun switchCamera(cameraSide: CameraSide): Completable {
        return Completable.create { }
    }

    override fun release() = Unit
}
