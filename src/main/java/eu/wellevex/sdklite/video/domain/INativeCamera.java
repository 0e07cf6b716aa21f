package eu.wellevex.sdklite.video.domain;

import android.hardware.Camera;

import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.Size;

/**
 * The device camera that is open, facing the side last asked for.
 */
public interface INativeCamera {
    Camera getCamera(CameraSide cameraSide);

    Camera getCamera();

    Size getPreviewSize();

    int getRotationDegrees();
}
