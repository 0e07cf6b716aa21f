package eu.wellevex.sdklite.video.domain;

import eu.wellevex.sdklite.video.domain.model.PreviewImage;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A source of preview images that hands each one it takes to the listener given last.
 */
public interface IPreviewImageListener {
    void onPreview(Function1<? super PreviewImage, Unit> listener);
}
