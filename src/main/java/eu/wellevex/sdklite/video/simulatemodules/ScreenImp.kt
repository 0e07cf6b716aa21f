package eu.wellevex.sdklite.video.simulatemodules

import android.view.WindowManager
import eu.wellevex.sdklite.video.domain.IScreen

class ScreenImp(private val windowManager: WindowManager) : IScreen {
    /**
     * Surface.ROTATION_0 to ROTATION_270 are 0 to 3, a quarter turn each.
     */
    override fun getRotationDegrees(): Int = windowManager.defaultDisplay.rotation * 90
}
