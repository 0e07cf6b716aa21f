/*
 * Flash control, driven by the session's Flash.On and Flash.Off events.
 */
package eu.wellevex.sdklite.video.domain

import io.reactivex.Completable

interface IFlash {
    fun on(): Completable

    fun off(): Completable
}
