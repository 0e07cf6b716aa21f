package com.dralatec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the phone's cameras, on Robolectric's ShadowCamera (use it as the Camera shadow:
 * Config shadows = Cameras.class): a back camera (id 0) and a front one (id 1), with autofocus,
 * the camera permission granted. A previewing camera delivers a preview frame (NV21, the
 * preview size) on the main looper for each preview callback: the back camera sees a document
 * with lines of text, the front one a face, both on a background that moves from frame to frame.
 * A covered camera sees only black.
 */
@Implements(Camera.class)
public class Cameras extends ShadowCamera {
    private static volatile boolean covered;
    private int cameraId;
    private int frames;

    /** Installs the two cameras on the device, uncovered. */
    public static void install(Application application) {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS}) {
            shadowOf(application.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        covered = false;
    }

    /** A covered lens: every frame is black. */
    public static void cover(boolean covered) {
        Cameras.covered = covered;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((Cameras) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isPreviewing() && !isReleased()) {
                invokePreviewCallback(frame());
                super.setOneShotPreviewCallback(null);
            }
        });
    }

    private byte[] frame() {
        Camera.Size size = getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int shift = frames++ * 3;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum;
                if (covered) {
                    lum = 16;
                } else if (cameraId == 1) {
                    int dx = x - width / 2 - shift % 20;
                    int dy = y - height / 2;
                    lum = dx * dx * 4 + dy * dy * 3 < height * height / 3 ? 190 : 40 + (x + y + shift) % 60;
                } else if (x > width / 8 && x < width * 7 / 8 && y > height / 4 && y < height * 3 / 4) {
                    lum = (y / 10) % 3 == 0 && x % 40 < 30 ? 40 : 220;
                } else {
                    lum = 40 + (x + y + shift) % 60;
                }
                nv21[y * width + x] = (byte) lum;
            }
        }
        return nv21;
    }
}
