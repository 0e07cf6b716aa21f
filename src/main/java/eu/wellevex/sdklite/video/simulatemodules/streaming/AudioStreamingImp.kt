/*
 * Streams audio chunks from the source through the pipe as AUDIO packages; start emits each
 * chunk's size once its send completes, and stop ends the source.
 */
package eu.wellevex.sdklite.video.simulatemodules.streaming

import eu.wellevex.sdklite.video.domain.audio.IAudioSource
import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.StreamPackageType
import eu.wellevex.sdklite.video.domain.streaming.IAudioStreaming
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming
import io.reactivex.Observable
import java.io.IOException

class AudioStreamingImp(private val audioSource: IAudioSource,
                        private val pipeStreaming: IPipeStreaming) : IAudioStreaming {

    @Throws(IOException::class)
    override fun start(): Observable<Int> = audioSource.listen().concatMap {
            pipeStreaming.send(StreamPackage(it, StreamPackageType.AUDIO)).toSingle { it.size }.toObservable()
    }

    override fun stop() = audioSource.stop()

}
