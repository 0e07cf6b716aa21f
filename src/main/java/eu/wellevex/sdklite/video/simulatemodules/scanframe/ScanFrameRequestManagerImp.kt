package eu.wellevex.sdklite.video.simulatemodules.scanframe

import android.util.Base64
import android.widget.ImageView

import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.IExtractArea
import eu.wellevex.sdklite.video.domain.IPreviewImageListener
import eu.wellevex.sdklite.video.domain.IScaleScanFrame
import eu.wellevex.sdklite.video.domain.barcode.IBarcodeDecoder
import eu.wellevex.sdklite.video.domain.barcode.model.DecoderResult
import eu.wellevex.sdklite.video.domain.frame.IScanFrameRequestManager
import eu.wellevex.sdklite.video.domain.frame.model.ReaderResult
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.BarcodeType
import eu.wellevex.sdklite.video.domain.model.Fase
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.simulatemodules.ScaleArea
import eu.wellevex.sdklite.video.simulatemodules.ScanFrameSize

import io.reactivex.Observable
import io.reactivex.Single

import java.util.concurrent.TimeUnit

/**
 * Produces scaled and optionally cropped frames as Base64 strings, or as a periodic stream with
 * barcode results.
 */
class ScanFrameRequestManagerImp(
    private val camera: ICamera,
    private val previewImageListener: IPreviewImageListener,
    private val videoOutputSize: Size, // used to scale the crop area to the output size
    private val scaleScanFrame: IScaleScanFrame, // to scale the picture
    private val extractRoi: IExtractArea, // to optionally extract an area
    private val decoder: IBarcodeDecoder, // to find barcodes in the picture
    private val timeUnit: TimeUnit, // Used to compute time based on Long
    private val adHoc: Boolean,
    private val imageView: ImageView
) : IScanFrameRequestManager {

    private val scanFrameSize = ScanFrameSize(camera) // To calculate size based on image and width

    private val scaleArea = ScaleArea() // To scale an area

    private lateinit var previewImage : PreviewImage // Latest preview image received from the listener

    private var previewFase : Fase = Fase.BACK // Fase of the last preview request

    /**
     * Registered at construction, so previewImage fills as soon as previews arrive.
     */
    init {
        // Keep the latest preview image
        previewImageListener.onPreview { previewImage = it }
    }

    override fun getScanFrameWithBarcodes(
        width: Int,
        fase: Fase,
        quality: Int,
        features: Map<BarcodeType, Area?>,
        interval: Long,
        attempts: Int,
        area: Area?
    ): Observable<ReaderResult> {
        // Takes a new picture on every tick. The first tick comes after one interval. Ticks count
        // 0, 1, 2 and the count becomes the ReaderResult index. The stream never completes on its
        // own, and flatMap lets slow ticks overlap.
        return Observable.interval(interval, timeUnit)
            .flatMap {
                camera.takePicture()
                    .toObservable() // Take picture from camera
                    .flatMap { picture ->
                        // Scale the feature areas to the picture size
                        //
                        val map = linkedMapOf<BarcodeType, Area?>()
                        features.forEach {
                            // Feature areas are in requested-width coordinates. A 1920-wide
                            // picture with width 480 scales them by 4. Null areas stay null.
                            map[it.key] = it.value?.let {
                                scaleArea.calculate(
                                    it,
                                    picture.width.toFloat() / width,
                                    fase)
                            }
                        }
                        // With interval 500 and attempts 4, one decode may take 2000 time units. A
                        // timeout error ends the whole interval stream, not only this tick.
                        decoder.run(map, picture) // run the barcode engine over the picture
                            .timeout(interval * attempts, timeUnit) // fail if decoding takes longer than all attempts
                            .toObservable()
                            .zipWith(Observable.just(picture)) { result, picture ->
                                Pair(result, picture) // save the two parameters
                            }
                    }
                    .flatMap { (decoderResult, picture) ->
                        // Scale the picture!
                        //
                        scaleScanFrame.run(
                            picture,
                            scanFrameSize.calculate(width, fase),
                            quality) // calculate the scanFrameSize using the width and the camera proportion
                            .toObservable()
                            .zipWith(Observable.just(decoderResult)) { scaledPicture, decoderList ->
                                Pair(
                                    scaledPicture,
                                    decoderList.map {
                                        // Inverse of the feature scaling. With the same numbers,
                                        // 480 / 1920 = 0.25 maps barcode areas back to
                                        // requested-width coordinates.
                                        DecoderResult(
                                            barcodeType = it.barcodeType,
                                            barcodeImage = it.barcodeImage,
                                            barcodeArea = scaleArea.calculate(
                                                it.barcodeArea,
                                                width.toFloat() / picture.width,
                                                fase),
                                            decode = it.decode
                                        )
                                    }
                                ) // Save all the decoder information!
                            }
                    }
                    .flatMap { (picture, decoderResult) ->
                        // Crop the picture
                        //
                        // crop if the area parameter is not null
                        if (area == null) {
                            Observable.just(picture)
                        } else {
                            // Scale the area related with camera size!
                            //
                            extractRoi.run(picture, scaleArea.calculate(area, width.toFloat() / videoOutputSize.width, fase))
                                .toObservable()
                        }.zipWith(Observable.just(decoderResult)) { resultPicture, localDecoderResult ->
                            Pair(resultPicture, localDecoderResult) // Save decoderresult and picture!
                        }
                    }
                    .map { (picture, decoderResult) ->
                        // We need this because we need to return ReaderResult to the processor!
                        //
                        ReaderResult(
                            picture.data,
                            decoderResult,
                            it.toInt()
                        )
                    }
            }
    }

    override fun getScanFrame(
        width: Int,
        fase: Fase,
        quality: Int,
        area: Area?
    ): Single<String> {
        // no barcode reading
        //
        return if (width <= camera.previewSize.width) {
            // scaled preview, taken from the cached preview image
            // When not ad-hoc and the fase changed, register the preview listener again
            //
            if (!adHoc && previewFase != fase) {
                // Registers a second listener that also writes previewImage. The init listener
                // stays registered.
                previewImageListener.onPreview {
                    previewImage = it
                }
            }
            // Updated on both paths, so repeated calls with the same fase don't register again.
            previewFase = fase
            // Reads previewImage on subscribe, not when getScanFrame is called. Before the first
            // preview callback the lateinit read throws, and the Single fails with that error.
            Single
                .create<PreviewImage> { emitter -> emitter.onSuccess(previewImage) }
                .flatMap {
                    scaleScanFrame.run(it, scanFrameSize.calculate(width, fase), quality)
                }.flatMap {
                    if (area == null) {
                        Single.just(it)
                    } else {
                        extractRoi.run(it, scaleArea.calculate(area, width.toFloat() / videoOutputSize.width, fase))
                    }
                }.map {
                    // Base64.DEFAULT wraps lines at 76 characters and ends with a newline.
                    Base64.encodeToString(it.data, Base64.DEFAULT)
                }
        } else {
            // scaled picture at camera size
            camera.takePicture()
                .flatMap { scaleScanFrame.run(it, scanFrameSize.calculate(width, fase), quality) }
                .flatMap {
                    if (area == null) {
                        Single.just(it)
                    } else {
                        extractRoi.run(it, scaleArea.calculate(area, width.toFloat() / videoOutputSize.width, fase))
                    }
                }.map {
                    Base64.encodeToString(it.data, Base64.DEFAULT)
                }
        }
    }

}
