/*
 * Kinds of streamed chunks; AUDIO is the only one.
 */
package eu.wellevex.sdklite.video.domain.model

enum class StreamPackageType {
    AUDIO
}
