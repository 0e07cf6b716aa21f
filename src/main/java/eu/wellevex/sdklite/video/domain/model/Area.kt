package eu.wellevex.sdklite.video.domain.model

/**
 * A rectangle in the pixels of an image: its top left corner and its size.
 */
class Area(val x: Int, val y: Int, val width: Int, val height: Int)
