/*
 * Wraps each stream package in a binary STOMP SEND frame carrying content type, destination, a
 * running index and lastStream headers, with the body produced by the mapper, and sends it through
 * the client.
 */
package eu.wellevex.sdklite.video.simulatemodules.streaming

import android.util.Log
import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming
import eu.wellevex.stomp.StompClient
import eu.wellevex.stomp.dto.StompHeader
import eu.wellevex.stomp.dto.StompMessage

class PipeStreamingImp (private val stompClient: StompClient,
                        private val headerContentType : StompHeader,
                        private val headerDestination : StompHeader,
                        private val streamPackageMapper: Mapper<StreamPackage, ByteArray>,
                       private val debugLog : Boolean): IPipeStreaming {

    private val tag = this::class.java.simpleName

    /**
     * Header value is taken before the increment, so the first send carries -1, the next 0, and so
     * on.
     */
    private var index = -1

    /**
     * The lock covers building the message and bumping the index, so concurrent sends never share
     * an index; completion happens later, outside the lock.
     */
    @Synchronized
    override fun send(streamPackage: StreamPackage) = stompClient.sendBinary(
        StompMessage(
            "SEND",
            listOf(headerContentType,
                headerDestination,
                StompHeader("index", (index++).toString()),
                StompHeader("lastStream", streamPackage.lastStream.toString())
            ),
            streamPackageMapper.map(streamPackage)
        )
    ).doOnComplete {
        // Logs the counter as it stands at completion, which is already past the value in this
        // message's header.
        if(debugLog) {
            Log.d(tag, "$index -> $streamPackage")
        }
    }

}
