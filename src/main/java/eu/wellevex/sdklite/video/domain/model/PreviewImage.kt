package eu.wellevex.sdklite.video.domain.model

/**
 * A preview frame: NV21 bytes as the camera delivers them, or JPEG once scaled or cropped. The
 * rotation is the clockwise turn, in degrees, that makes the image upright.
 */
class PreviewImage(val data: ByteArray, val width: Int, val height: Int, val rotation: Int)
