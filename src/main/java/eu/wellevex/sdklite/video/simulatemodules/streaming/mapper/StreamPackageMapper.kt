package eu.wellevex.sdklite.video.simulatemodules.streaming.mapper

import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

/**
 * The body of a binary STOMP frame of the pipe: the package's bytes as they are. Its type goes
 * in the frame's content-type header, and lastStream in its own header.
 */
class StreamPackageMapper : Mapper<StreamPackage, ByteArray>() {
    override fun map(model: StreamPackage): ByteArray = model.data
}
