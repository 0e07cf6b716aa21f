/*
 * Scales an area's position and size by a factor, truncating each to an int, and for Fase.FACE
 * swaps x with y and width with height; e.g. (10,20,100,50) at 2.0 becomes (40,20,100,200).
 */
package eu.wellevex.sdklite.video.simulatemodules

import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.Fase

internal class ScaleArea {
    fun calculate(
        area: Area,
        scale: Float,
        fase: Fase
    ): Area {
        val x = (area.x * scale).toInt()
        val y = (area.y * scale).toInt()
        val width = (area.width * scale).toInt()
        val height = (area.height * scale).toInt()

        // FACE swaps x/y and width/height
        return when (fase) {
            Fase.FACE -> Area(y, x, width = height, height = width)
            else -> Area(x, y, width, height)
        }
    }
}
