package eu.wellevex.sdklite.video.domain.model

/**
 * What the camera is looking at: the document's front or back, or the face.
 */
enum class Fase {
    FRONT, BACK, FACE
}
