/*
 * Audio capture as a stream of byte chunks; stop() ends the capture.
 */
package eu.wellevex.sdklite.video.domain.audio

import io.reactivex.Observable

interface IAudioSource {
    fun listen(): Observable<ByteArray>

    fun stop()
}
