/*
 * Pairs a nullable name with an array of float points, and overrides equality so the arrays are
 * compared by content.
 */
package eu.wellevex.sdklite.video.service.model

data class HighLightModelView(
    val name: String?,
    val points: FloatArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HighLightModelView

        if (name != other.name) return false
        // Arrays compare by reference with ==, so contentEquals is needed here and contentHashCode
        // below.
        if (!points.contentEquals(other.points)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + points.contentHashCode()
        return result
    }
}
