/*
 * Width and height pair; being a data class, it has value equality.
 */
package eu.wellevex.sdklite.video.domain.model

data class Size(val width: Int, val height: Int)
