package eu.wellevex.sdklite.video.domain.model

/**
 * A picture taken by the camera, JPEG-encoded, with the clockwise turn that makes it upright.
 */
class PictureImage(val data: ByteArray, val width: Int, val height: Int, val rotation: Int)
