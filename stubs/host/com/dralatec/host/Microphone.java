package com.dralatec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's microphone, on Robolectric's ShadowMediaRecorder (use it as the
 * MediaRecorder shadow: Config shadows = Microphone.class): while a recorder records, what it
 * hears (a 440 Hz tone, as bytes of its samples, not encoded) arrives in its output file every
 * CHUNK_MS, at the recorder's bit rate. Robolectric's own recorder writes nothing.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    public static final int CHUNK_MS = 100;
    private ScheduledExecutorService writer;
    private FileOutputStream file;
    private long samples;

    /** The user lets the app record audio. */
    public static void install(Application application) {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        try {
            file = new FileOutputStream(getOutputPath());
            writer = Executors.newSingleThreadScheduledExecutor();
            writer.scheduleAtFixedRate(() -> {
                byte[] chunk = new byte[Math.max(1, getAudioEncodingBitRate() / 8 * CHUNK_MS / 1000)];
                for (int i = 0; i < chunk.length; i++, samples++) {
                    chunk[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * samples / Math.max(1, getAudioSamplingRate())));
                }
                try {
                    file.write(chunk);
                } catch (IOException e) {
                    mute();
                }
            }, 0, CHUNK_MS, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Implementation
    protected void stop() {
        mute();
        super.stop();
    }

    @Override
    @Implementation
    protected void release() {
        mute();
        super.release();
    }

    private void mute() {
        if (writer == null) return;
        writer.shutdownNow();
        try {
            file.close();
        } catch (IOException ignored) {
            // closed
        }
    }
}
