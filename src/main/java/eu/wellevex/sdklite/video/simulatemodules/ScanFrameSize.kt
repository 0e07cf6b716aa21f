/*
 * Derives a frame size for a given width that keeps the camera preview's aspect ratio; e.g. a
 * 1920x1080 preview and width 640 give scale 3.0 and Size(640, 360).
 */
package eu.wellevex.sdklite.video.simulatemodules

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.model.Fase
import eu.wellevex.sdklite.video.domain.model.Size

internal class ScanFrameSize(val camera: ICamera) {
    fun calculate(
        width: Int,
        fase: Fase
    ): Size {
        val cameraSize = camera.previewSize
        val scale = cameraSize.width.toFloat() / width
        val height = (cameraSize.height / scale).toInt()
        return Size(width, height)
    }
}
