/*
 * Which device camera to use, in the form ICamera.switchCamera takes it.
 */
package eu.wellevex.sdklite.video.domain.model

enum class CameraSide {
    FRONT, BACK
}
