package eu.wellevex.sdklite.video.domain.model

/**
 * Errors that end a session on the device's side. The error code is what the activity hands back
 * as its result's error code.
 */
enum class ReportError {
    WEB_RTC_NOT_AVAILABLE, CAMERA_NOT_AVAILABLE, SETTINGS_NOT_AVAILABLE, CONNECTION_LOST;

    val error: String
        get() = name
}
