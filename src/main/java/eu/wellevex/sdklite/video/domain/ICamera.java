/*
 * The device camera behind Rx types: a preview frame or a full picture arrives as a Single, and a
 * side switch as a Completable. startVideo hands it to the scan-frame manager, and stop() releases
 * it.
 */
package eu.wellevex.sdklite.video.domain;

import eu.wellevex.sdklite.video.domain.model.CameraSide;
import eu.wellevex.sdklite.video.domain.model.PictureImage;
import eu.wellevex.sdklite.video.domain.model.PreviewImage;
import eu.wellevex.sdklite.video.domain.model.Size;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface ICamera {
    void startPreview();

    Size getPreviewSize();

    Single<PreviewImage> takePreview();

    Single<PictureImage> takePicture();

    Completable switchCamera(CameraSide cameraSide);

    void release();
}
