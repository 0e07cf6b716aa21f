/*
 * Drives a camera supplied by INativeCamera, showing its preview on a SurfaceView and exposing
 * single preview frames, still pictures and side switching as RxJava types. The surface callback
 * attaches the current camera to the holder once the surface is created, and startPreview()
 * attaches it again and starts the preview. currentCamera is the state every operation shares;
 * switchCamera() replaces it and the other methods read it at call time. A listener set through
 * onPreview() also receives each frame that takePreview() captures.
 */
package eu.wellevex.sdklite.video.simulatemodules.camera

import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import io.reactivex.Completable
import io.reactivex.Single

class CameraImp(private val nativeCameraManager: INativeCamera,
                private val surfaceView: SurfaceView,
                initialCameraSide: CameraSide) : ICamera, IPreviewImageListener {

    private val tag = javaClass.name

    /**
     * Updated only after a switch succeeds, so it names the side of the camera held in
     * currentCamera.
     */
    private var currentCameraSide = initialCameraSide

    private var currentCamera: Camera? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                Log.d(tag, "CALLBACK: surfaceChanged")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.d(tag, "CALLBACK: surfaceDestroyed")
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(tag, "CALLBACK: surfaceCreated")
                // Attaches the preview only if a camera is already held at the moment the surface
                // appears.
                currentCamera?.setPreviewDisplay(holder)
            }

        })

        currentCamera = nativeCameraManager.getCamera(initialCameraSide)
    }

    //pipe is a "pipeline" to every method will be used to send the preview frames data
    var previewPipe : ((PreviewImage) -> Unit)? = null

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    override fun onPreview(listener: (PreviewImage) -> Unit) {
        previewPipe = listener
    }

    /**
     * Each subscription registers a new one-shot callback, so the frame is the next one the
     * running preview delivers.
     */
    override fun takePreview(): Single<PreviewImage> {
        return Single.create { emitter ->
            val currentCamera = currentCamera
            if (currentCamera == null) {
                emitter.onError(Throwable("Camera could not be configured"))
                return@create
            }
            currentCamera.setOneShotPreviewCallback { data, camera ->
                try {
                    val previewSize = camera.parameters.previewSize
                    val width = previewSize.width
                    val height = previewSize.height
                    val rotation = nativeCameraManager.getRotationDegrees()

                    val previewImage = PreviewImage(
                            data = data,
                            width = width,
                            height = height,
                            rotation = rotation)

                    //send preview
                    previewPipe?.let {
                        // The listener sees the frame before the subscriber gets it.
                        it(previewImage)
                    }
                    emitter.onSuccess(previewImage)
                } catch (e : IllegalStateException) {
                    Log.d(tag, "Could not get frame: Null data bytearray")
                    emitter.tryOnError(e)
                } catch (e : RuntimeException) {
                    Log.d(tag, "Could not get camera parameters: Camera released")
                    emitter.tryOnError(e)
                }
            }
        }
    }

    override fun takePicture(): Single<PictureImage> {
        return Single.create { emitter ->
            val currentCamera = this.currentCamera
            if (currentCamera == null) {
                emitter.onError(Throwable("Camera could not be configured"))
                return@create
            }
            // The fourth argument is the JPEG callback, so data holds the encoded JPEG bytes.
            currentCamera.takePicture(null, null, null) { data, camera ->
                //When picture is taken the preview stops, so needs to be started to keep streaming preview
                camera.startPreview()

                // Width and height come from the configured picture size, not from the decoded
                // image.
                val pictureSize = camera.parameters.pictureSize
                val width = pictureSize.width
                val height = pictureSize.height
                val rotation = nativeCameraManager.getRotationDegrees()

                val pictureImage = PictureImage(
                        data = data,
                        width = width,
                        height = height,
                        rotation = rotation)

                emitter.onSuccess(pictureImage)
            }
        }
    }

    override fun switchCamera(cameraSide: CameraSide): Completable {
        return Completable.create { emitter ->
            if (currentCameraSide == cameraSide) {
                emitter.onComplete()
            } else {
                // The native camera releases the current one first, so a failed switch leaves none.
                currentCamera = null
                // Read again right after this assignment, because only a non-null result counts as
                // a successful switch.
                currentCamera = nativeCameraManager.getCamera(cameraSide)
                if (currentCamera == null) {
                    emitter.onError(Throwable("Camera could not be switch"))
                } else {
                    currentCamera?.startPreview()
                    currentCamera?.setPreviewDisplay(surfaceView.holder)
                    // The side changes only after the new camera is obtained and its preview is
                    // started.
                    currentCameraSide = cameraSide
                    emitter.onComplete()
                }
            }
        }
    }

    override fun getPreviewSize(): Size {
        return nativeCameraManager.getPreviewSize()
    }

    override fun startPreview() {
        currentCamera?.let {
            it.setPreviewDisplay(surfaceView.holder)
            it.startPreview()
        }
    }

    override fun release() {
        currentCamera?.let {
            it.stopPreview()
            // The reference is kept after release, so later calls reach a released camera.
            it.release()
        }
    }
}
