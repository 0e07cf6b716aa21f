/*
 * A single query for the screen's rotation, returned as an integer.
 */
package eu.wellevex.sdklite.video.domain

interface IScreen {
    fun getRotationDegrees(): Int
}
