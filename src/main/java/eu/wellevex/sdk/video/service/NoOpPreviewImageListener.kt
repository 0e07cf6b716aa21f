/*
 * Preview listener that ignores any callback given to it, so no preview ever arrives.
 */
package eu.wellevex.sdk.video.service

import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.model.PreviewImage

class NoOpPreviewImageListener : IPreviewImageListener {
    override fun onPreview(listener: (previewImage: PreviewImage?) -> Unit) = Unit
}
