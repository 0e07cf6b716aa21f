package eu.wellevex.sdklite.video.simulatemodules.camera.model

import eu.wellevex.sdklite.video.camera.CameraHelper
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

class CameraHelperSideMapper : Mapper<CameraSide, CameraHelper.Side>() {
    override fun map(model: CameraSide): CameraHelper.Side = CameraHelper.Side.valueOf(model.name)
}
