/*
 * Bytes to stream, tagged with their kind; lastStream defaults to false.
 */
package eu.wellevex.sdklite.video.domain.model

data class StreamPackage(val data: ByteArray, val type: StreamPackageType, val lastStream: Boolean = false)
