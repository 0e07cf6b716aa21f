/*
 * Records audio with MediaRecorder into a timestamped file under the external cache and streams
 * that file back as byte chunks on a fixed interval. listen() builds and starts a new recorder,
 * then returns an Observable whose ticks each read the bytes written since the previous tick. An
 * empty read ends the stream and deletes the audio folder. stop() must follow listen() on the same
 * instance, because it uses the recorder that listen() created.
 */
package eu.wellevex.sdklite.video.simulatemodules.audio

import android.content.Context
import android.media.MediaRecorder
import eu.wellevex.sdklite.video.domain.audio.IAudioSource
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit

class AudioSourceImp(context: Context,
                     private val audioSource : Int,
                     private val audioBitRate : Int,
                     private val audioChannels : Int,
                     private val audioSampleRate : Int,
                     private val audioCodec : Int,
                     private val fileFormat : Int,
                     private val timeVideoSegment : Long,
                     private val timeUnit : TimeUnit) : IAudioSource {

    /**
     * Set only by createMediaRecorder(), so calling stop() before any listen() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaRecorder: MediaRecorder

    private val audioFolderPath = "${context.externalCacheDir?.absolutePath}${File.separator}audio"
    /**
     * The timestamp is taken once at construction, so every listen() on this instance records to
     * the same path.
     */
    private val audioPath = "${audioFolderPath}${File.separator}audio_cache${System.currentTimeMillis()}"
    private val audioFolder = File(audioFolderPath)
    private val audioFile = File(audioPath)

    init {
        if (!audioFolder.exists()) {
            audioFolder.mkdirs()
        }
    }

    override fun listen(): Observable<ByteArray> {
        // The folder is deleted when a stream ends, so a later listen() makes it again.
        audioFolder.mkdirs()
        createMediaRecorder()
        mediaRecorder.prepare()
        mediaRecorder.start()

        // One stream per listen(); its read position carries over between ticks.
        val audioFileInputStream = FileInputStream(audioFile)
        var isStopped = false
        // For example, 2 with TimeUnit.SECONDS emits the first chunk 2 s after subscription and
        // then every 2 s.
        return Observable.interval(timeVideoSegment, timeVideoSegment, timeUnit)
                .takeWhile { !isStopped }
                .flatMap {
                    // readBytes reads from the current position to end of file, so each tick
                    // returns only the bytes appended since the last tick.
                    val byteArray = audioFileInputStream.readBytes()
                    if (byteArray.isEmpty()) {
                        // The empty array is still emitted on this tick, and the next tick's
                        // takeWhile completes the stream.
                        isStopped = true
                        deleteCacheFile()
                    }
                    Observable.just(byteArray)
                }.doOnDispose {
                    deleteCacheFile()
                }.doFinally {
                    // Runs on completion, error or dispose.
                    audioFileInputStream.close()
                }
    }

    override fun stop() {
        mediaRecorder.stop()
        mediaRecorder.reset()
        // A released recorder cannot be reused, so the next listen() builds a fresh one.
        mediaRecorder.release()
    }

    private fun deleteCacheFile() {
        if (audioFolder.exists()) {
            audioFolder.deleteRecursively()
        }
    }

    private fun createMediaRecorder() {
        mediaRecorder = MediaRecorder().apply{
            // MediaRecorder requires the source before the output format, and the format before
            // the encoder and output file, so this order matters.
            setAudioSource(audioSource)
            setOutputFormat(fileFormat)
            setAudioEncodingBitRate(audioBitRate)
            setAudioChannels(audioChannels)
            setAudioEncoder(audioCodec)
            setAudioSamplingRate(audioSampleRate)
            setOutputFile(audioPath)
        }
    }

}
