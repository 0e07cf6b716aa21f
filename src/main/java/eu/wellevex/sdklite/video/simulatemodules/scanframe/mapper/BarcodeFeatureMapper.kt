/*
 * Turns scan-frame features keyed by string into a map from barcode type to an optional area,
 * taking the type from each feature and ignoring the string key.
 */
package eu.wellevex.sdklite.video.simulatemodules.scanframe.mapper

import eu.wellevex.sdklite.video.contract.dto.stomp.event.ScanFrameRequested
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

internal class BarcodeFeatureMapper : Mapper<Map<String, ScanFrameRequested.Feature>, Map<BarcodeType, Area?>>() {

    override fun map(model: Map<String, ScanFrameRequested.Feature>): Map<BarcodeType, Area?> {

        val map = mutableMapOf<BarcodeType, Area?>()

        model.entries.forEach { entry ->
            val type = BarcodeType.valueFor(entry.value.type)
            // Features that resolve to the same BarcodeType share one entry, and the last one
            // iterated wins. A feature with no roi still adds its type, mapped to null.
            val area = entry.value.roi?.let { Area(it.x, it.y, it.width, it.height) }
            map[type] = area
        }

        return map
    }

    override fun inverseMap(model: Map<BarcodeType, Area?>): Map<String, ScanFrameRequested.Feature> {
        TODO("not implemented")
    }

}
