/*
 * start() emits Int values, which the session ignores; stop() ends the streaming.
 */
package eu.wellevex.sdklite.video.domain.streaming

import io.reactivex.Observable

interface IAudioStreaming {
    fun start(): Observable<Int>

    fun stop()
}
