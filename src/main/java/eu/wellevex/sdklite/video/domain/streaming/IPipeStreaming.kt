/*
 * Sends one StreamPackage down the pipe, returned as a Completable.
 */
package eu.wellevex.sdklite.video.domain.streaming

import eu.wellevex.sdklite.video.domain.model.StreamPackage
import io.reactivex.Completable

interface IPipeStreaming {
    fun send(streamPackage: StreamPackage): Completable
}
