package eu.wellevex.sdklite.video.simulatemodules.camera.model

import android.hardware.Camera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

/**
 * The id of the device camera that faces a side, as Camera.open takes it. Like CameraHelper, it
 * takes the last camera facing that way; it throws when there is none.
 */
class CameraSideMapper : Mapper<CameraSide, Int>() {
    override fun map(model: CameraSide): Int {
        val facing = if (model == CameraSide.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        return (0 until Camera.getNumberOfCameras()).last { id ->
            Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }.facing == facing
        }
    }
}
