package eu.wellevex.sdklite.video.streaming

import android.widget.ImageView
import eu.wellevex.sdklite.video.contract.dto.stomp.event.IceCandidate
import eu.wellevex.sdklite.video.control.Frame
import eu.wellevex.sdklite.video.domain.ICamera
import eu.wellevex.sdklite.video.domain.model.CameraSide
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.lite.IVideoManager
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.BlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class VideoManagerImp(private val camera: ICamera,
                      private val period: Long,
                      private val timeUnit: TimeUnit,
                      private val frameMapper: Mapper<PreviewImage, Frame>,
                      private val framesQueue: BlockingQueue<Frame>,
                      private val imageView: ImageView) : IVideoManager {

    private val tag = this::class.java.name
    private val disposable = CompositeDisposable()

    /**
     * Starts true, so capture runs as soon as it is requested. Only switchCamera clears it, until
     * the switch ends.
     */
    private val resumed = AtomicBoolean(true)

    private val subscribeOnScheduler : Scheduler = Schedulers.io()

    init {
        camera.startPreview()
    }

    override fun setCaptureRunning(status: Boolean) {
        if (status) {
            // The first tick comes one period after subscribing. Ticks during a pause are dropped,
            // not queued. flatMap lets slow previews overlap and finish out of order. A failed
            // preview skips its tick, and a full bounded queue drops the frame.
            val d = Observable.interval(period, timeUnit)
                .filter {
                    resumed.get()
                }
                .subscribeOn(subscribeOnScheduler)
                .flatMap {
                    camera.takePreview().toObservable().onErrorResumeNext(Observable.empty())
                }
                .map {
                    frameMapper.map(it)
                }
                .subscribe({ frame ->
                    framesQueue.offer(frame)
                }) {}
            addDisposable(d)
        } else if (!disposable.isDisposed) {
            disposable.clear()
        }
    }

    override fun startCall() {
        // not applicable
    }

    override fun onRemoteDescription(description: String) {
        // not applicable
    }

    override fun onRemoteIceCandidate(candidate: IceCandidate) {
        // not applicable
    }

    override fun enableStatsEvents(periodMs: Long) {
        TODO("Not yet implemented")
    }

    override fun disableStatsEvent() {
        TODO("Not yet implemented")
    }

    override fun switchCamera(runnable: Runnable) {
        // pause frame capture for one interval before switching
        resumed.set(false)
        // This blocks the calling thread. New ticks are filtered out, but a preview already
        // requested may still complete and be queued.
        Thread.sleep(timeUnit.toMillis(period))
        val d = camera.switchCamera(CameraSide.FRONT)
            .subscribeOn(subscribeOnScheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The runnable runs only after a successful switch. On error, capture resumes on
                // the camera as it is.
                resumed.set(true)
                runnable.run()
            }) { resumed.set(true) }
        addDisposable(d)
    }

    private fun addDisposable(d: Disposable) {
        disposable.add(d)
    }

}
