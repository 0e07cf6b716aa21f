/*
 * Turns the camera torch on or off by rewriting the flash mode in the camera parameters when the
 * returned Completable is subscribed.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.hardware.Camera

import eu.wellevex.sdklite.video.domain.IFlash

import io.reactivex.Completable

internal class FlashImp(
    private val camera: () -> Camera
) : IFlash {

    override fun on(): Completable =
        Completable.create { emitter ->
            action("ON")
            emitter.onComplete()
        }

    override fun off(): Completable =
        Completable.create { emitter ->
            action("OFF")
            emitter.onComplete()
        }

    private fun action(action: String) {
        // The camera is fetched from the provider on each call. Its parameters are read, changed
        // and written back, so the other settings are kept.
        val cameraLocal = camera()
        val params = cameraLocal.parameters
        params.flashMode = when (action) {
            "ON" -> Camera.Parameters.FLASH_MODE_TORCH
            "OFF" -> Camera.Parameters.FLASH_MODE_OFF
            else -> Camera.Parameters.FLASH_MODE_OFF
        }
        cameraLocal.parameters = params
    }
}
