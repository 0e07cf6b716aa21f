/*
 * Holds at most one open android.hardware.Camera and opens, configures or swaps it by CameraSide.
 * It also derives a rotation from the screen and the sensor orientation. getCamera(side) reuses
 * the open camera for the same side and otherwise releases it and opens the other one.
 * getCamera(), getPreviewSize() and getRotationDegrees() all depend on an earlier successful
 * getCamera(side) and throw a Throwable when no camera or side is stored.
 */
package eu.wellevex.sdklite.video.simulatemodules.camera

import android.hardware.Camera
import eu.wellevex.sdklite.video.camera.CameraHelper
import eu.wellevex.sdklite.video.domain.INativeCamera
import eu.wellevex.sdklite.video.domain.IScreen
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

class NativeCameraImp(private val screen: IScreen,
                      private val cameraSideMapper : Mapper<CameraSide,Int>,
                      private val cameraHelperSideMapper: Mapper<CameraSide, CameraHelper.Side>) : INativeCamera {

    private var currentCamera : Camera? = null
    private var currentCameraSide : CameraSide? = null

    override fun getCamera(cameraSide: CameraSide): Camera {
        if (currentCamera == null) {
            openCamera(cameraSide)
        } else if (cameraSide != currentCameraSide) {
            // The old camera is released before the new one opens, so a failed open leaves no
            // camera while currentCameraSide still names the old side.
            currentCamera?.release()
            currentCamera = null
            openCamera(cameraSide)
        }
        // openCamera swallows failures, so a failed open surfaces here as a thrown Throwable.
        return currentCamera ?: throw Throwable("Camera Error")
    }

    override fun getCamera(): Camera {
        return currentCamera ?: throw Throwable("Camera Error")
    }

    override fun getPreviewSize(): Size {
        val previewSize = currentCamera?.let {
            val size = it.parameters?.let {
                val size = it.previewSize
                size?.let {
                    Size(size.width, size.height)
                }
            }
            size
        }
        // A missing camera, missing parameters or missing preview size all end in the same
        // Throwable.
        return previewSize ?: throw Throwable("Camera Error")
    }

    override fun getRotationDegrees(): Int {
        var displayOrientation = screen.getRotationDegrees()
        if (currentCameraSide == CameraSide.BACK) {
            displayOrientation = 360 - displayOrientation
        }
        // For a back camera with screen rotation 90 and sensor orientation 90: 360 - 90 = 270,
        // then (270 + 90) % 360 = 0.
        return (displayOrientation + orientation()) % 360
    }

    private fun orientation(): Int {
        return currentCameraSide?.let {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraSideMapper.map(it), cameraInfo)
            cameraInfo.orientation
        } ?: throw Throwable("Camera Error")
    }


    private fun openCamera(cameraSide: CameraSide) {
        try {
            val camera = Camera.open(cameraSideMapper.map(cameraSide))
            // Both fields are set before configure(), so if configure() throws, the camera remains
            // stored even though the exception is swallowed below.
            currentCamera = camera
            currentCameraSide = cameraSide
            configure(camera, cameraSide)
        } catch (exception : Exception) {}
    }

    private fun configure(camera: Camera?, cameraSide: CameraSide) {
        camera?.let { it ->
            val supportedFocuses = it.parameters.supportedFocusModes
            // getParameters returns a copy, so these changes take effect only when the copy is
            // assigned back to the camera.
            val cameraParameters = it.parameters
            val cameraData = CameraHelper.getCameraData(cameraHelperSideMapper.map(cameraSide))
            cameraParameters.setPreviewSize(cameraData.previewSize.width, cameraData.previewSize.height)
            cameraParameters.setPictureSize(cameraData.pictureSize.width, cameraData.pictureSize.height)

            if (camera.parameters.isVideoStabilizationSupported) {
                cameraParameters.setVideoStabilization(true)
            }

            when {
                supportedFocuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) -> cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                supportedFocuses.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) -> cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                supportedFocuses.contains(Camera.Parameters.FOCUS_MODE_AUTO) -> cameraParameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            }
            camera.parameters = cameraParameters

            var displayOrientation: Int
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraSideMapper.map(cameraSide), cameraInfo)
            displayOrientation = screen.getRotationDegrees()
            // The front camera's angle is taken in the opposite direction. With sensor 270 and
            // screen 90: (270 + 90) % 360 = 0, and (360 - 0) % 360 = 0. For the back camera with
            // sensor 90 and screen 0: (90 - 0 + 360) % 360 = 90.
            displayOrientation = if (cameraSide == CameraSide.FRONT) {
                (360 - (cameraInfo.orientation + displayOrientation) % 360) % 360
            } else {
                (cameraInfo.orientation - displayOrientation + 360) % 360
            }
            camera.setDisplayOrientation(displayOrientation)
        }
    }

}
