package eu.wellevex.sdklite.video.control

import eu.wellevex.sdklite.video.contract.control.FrameType

/**
 * A frame of the stream, JPEG-encoded, waiting to be sent to the server.
 */
class Frame(val image: ByteArray, val frameType: FrameType)
