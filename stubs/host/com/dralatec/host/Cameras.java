package com.dralatec.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the phone's cameras, on Robolectric's ShadowCamera (use it as the Camera shadow:
 * Config shadows = Cameras.class): a back camera (id 0) and a front one (id 1), with autofocus,
 * the camera permission granted. A previewing camera delivers a preview frame (NV21, the
 * preview size) on the main looper for each preview callback: the back camera sees a document
 * with lines of text and a PDF417 code of VideoIdServer.DOCUMENT_CODE (written with ZXing), the
 * front one a face, both on a background that moves from frame to frame. A picture taken (the
 * JPEG callback, on the main looper) shows the same, at the picture size. A covered camera sees
 * only black.
 */
@Implements(Camera.class)
public class Cameras extends ShadowCamera {
    private static final BitMatrix CODE = code();
    private static volatile boolean covered;
    @RealObject
    private Camera camera;
    private int cameraId;
    private int frames;

    /** Installs the two cameras on the device, uncovered, with their default parameters. */
    public static void install(Application application) {
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT,
                PackageManager.FEATURE_CAMERA_AUTOFOCUS}) {
            shadowOf(application.getPackageManager()).setSystemFeature(feature, true);
        }
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        covered = false;
    }

    private static BitMatrix code() {
        try {
            return new PDF417Writer().encode(VideoIdServer.DOCUMENT_CODE, BarcodeFormat.PDF_417, 0, 0, Map.of(EncodeHintType.MARGIN, 4));
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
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

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postView,
            Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isReleased() || jpeg == null) return;
            Camera.Size size = getParameters().getPictureSize();
            int[] pixels = new int[size.width * size.height];
            for (int i = 0; i < pixels.length; i++) {
                int lum = lum(i % size.width, i / size.width, size.width, size.height, frames * 3);
                pixels[i] = 0xff000000 | lum << 16 | lum << 8 | lum;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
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
                nv21[y * width + x] = (byte) lum(x, y, width, height, shift);
            }
        }
        return nv21;
    }

    /** The brightness at (x, y) of an image of that size of what the camera sees. */
    private int lum(int x, int y, int width, int height, int shift) {
        if (covered) {
            return 16;
        } else if (cameraId == 1) {
            int dx = x - width / 2 - shift % 20;
            int dy = y - height / 2;
            return dx * dx * 4 + dy * dy * 3 < height * height / 3 ? 190 : 40 + (x + y + shift) % 60;
        }
        // The code, stretched over its place in the document's lower half
        int left = width * 3 / 16;
        int right = width * 13 / 16;
        int top = height * 9 / 16;
        int bottom = height * 23 / 32;
        if (x >= left && x < right && y >= top && y < bottom) {
            return CODE.get((x - left) * CODE.getWidth() / (right - left), (y - top) * CODE.getHeight() / (bottom - top)) ? 40 : 220;
        } else if (x > width / 8 && x < width * 7 / 8 && y > height / 4 && y < height * 3 / 4) {
            return (y / 10) % 3 == 0 && x % 40 < 30 ? 40 : 220;
        }
        return 40 + (x + y + shift) % 60;
    }
}
