package eu.wellevex.sdklite.video.domain.model

enum class BarcodeType {
    PDF417, QR_CODE, UNKNOWN;

    companion object {
        /**
         * The type named by the server, in any case; names it doesn't know read as UNKNOWN.
         */
        @JvmStatic
        fun valueFor(type: String?): BarcodeType = values().firstOrNull { it.name.equals(type, true) } ?: UNKNOWN
    }
}
