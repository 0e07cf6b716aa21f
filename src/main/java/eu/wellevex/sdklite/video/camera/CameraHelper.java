/*
 * Opens every camera once, stores its parameters by facing side, and picks matching preview,
 * output and picture sizes for the back and front cameras. All state is static, so init must run
 * before getCameraData returns anything. init fills the cameras map and
 * NUM_SWITCH_TO_CHANGE_CAMERA, then calls calculateSizes and checkAutofocus. Those throw
 * CameraRequerimentsException when there is no front and back camera, no shared preview ratio, no
 * fitting picture size, or no autofocus. Supported sizes pass through findMinSupportedSizes and
 * aspect-ratio matching, then setCameraSizes derives each camera's output size and largest
 * same-ratio picture size.
 */
package eu.wellevex.sdklite.video.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import eu.wellevex.sdklite.video.domain.model.Size;
import eu.wellevex.sdklite.video.exception.CameraRequerimentsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class CameraHelper {
    private static final int MINIMUM_VIDEO_WIDTH = 640;
    /**
     * Per side, the number of forward steps through camera indices, wrapping past the last index,
     * from the other side's first camera to this side's first camera. For example, sides [BACK,
     * BACK, FRONT] give FRONT=2 and BACK=1.
     */
    public static Map<Side, Integer> NUM_SWITCH_TO_CHANGE_CAMERA = new HashMap<>();
    /**
     * Keyed by side only, so when several cameras face the same way the one with the highest index
     * replaces the earlier ones.
     */
    private static Map<Side, CameraData> cameras;

    public static void init(final Context context, int encodeFrameWidth, Size screenSize) {
        cameras = new HashMap<>();

        int totalCameraCount = Camera.getNumberOfCameras();

        Side[] sides = new Side[totalCameraCount];
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            Side side = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Side.FRONT : Side.BACK;

            sides[i] = side;
            // Each camera is opened only long enough to copy its parameters and is released
            // straight away, so no camera stays held after init.
            Camera camera = Camera.open(i);
            Camera.Parameters cameraParams = camera.getParameters();
            camera.release();

            cameras.put(side, new CameraData(i, side, cameraParams));
        }

        // Calculate switchs to navigate from back to front camera
        int indexFirstBack = 0;
        // A side that is absent keeps index 0 here; calculateSizes then throws anyway, because the
        // map lacks that side.
        for (int i = 0; i < totalCameraCount; i++) {
            if (sides[i] == Side.BACK) {
                indexFirstBack = i;
                break;
            }
        }
        int indexFirstFront = 0;
        for (int i = 0; i < totalCameraCount; i++) {
            if (sides[i] == Side.FRONT) {
                indexFirstFront = i;
                break;
            }
        }

        // Whichever side comes first starts at index 0, so the other side is reached after the
        // index difference and the wrap back costs count minus the later index. For [BACK, FRONT]
        // both values are 1.
        if (indexFirstFront > indexFirstBack) {
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.FRONT, indexFirstFront - indexFirstBack);
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.BACK, totalCameraCount - indexFirstFront);
        } else {
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.BACK, indexFirstBack - indexFirstFront);
            NUM_SWITCH_TO_CHANGE_CAMERA.put(Side.FRONT, totalCameraCount - indexFirstBack);
        }

        calculateSizes(encodeFrameWidth, screenSize);
        checkAutofocus(context);
    }

    private static void calculateSizes(int encodeFrameWidth, Size screenSize) {
        CameraData back = cameras.get(Side.BACK);
        CameraData front = cameras.get(Side.FRONT);

        if (back == null || front == null) {
            throw new CameraRequerimentsException("There are not two cameras (front and back)");
        }

        // Preview candidates are at least 640 wide, ordered by ascending width, then by closeness
        // to the screen ratio.
        Set<CameraResolution> backPreviewSizes = findMinSupportedSizes(back.getParameters().getSupportedPreviewSizes(), screenSize, MINIMUM_VIDEO_WIDTH);
        Set<CameraResolution> frontPreviewSizes = findMinSupportedSizes(front.getParameters().getSupportedPreviewSizes(), screenSize, MINIMUM_VIDEO_WIDTH);

        List<Camera.Size> pictureSizes = back.getParameters().getSupportedPictureSizes();
        // Only picture sizes at least encodeFrameWidth wide supply allowed ratios. If none
        // qualify, the set is empty, every back preview is skipped, and the exception below fires.
        Set<CameraResolution> result = findMinSupportedSizes(pictureSizes, screenSize, encodeFrameWidth);
        Set<Float> aspectRatios = calculateRatios(result);

        Iterator<CameraResolution> iterator = backPreviewSizes.iterator();
        CameraResolution frontPreviewSize = null;
        CameraResolution backPreviewSize = null;

        // Takes the narrowest back preview whose ratio has a picture size and a front preview.
        // backPreviewSize keeps the last value examined even when nothing matched, so
        // frontPreviewSize alone decides failure.
        while (frontPreviewSize == null && iterator.hasNext()) {
            backPreviewSize = iterator.next();

            if (aspectRatios != null && !aspectRatios.contains(backPreviewSize.getAspectRatio())) {
                continue;
            }

            // TreeSet.contains uses the set's comparator, so a front entry counts as equal when it
            // has the same width and the same distance from the screen ratio.
            if (frontPreviewSizes.contains(backPreviewSize)) {
                frontPreviewSize = backPreviewSize;
            } else {
                // Search
                frontPreviewSize = findFrontPreview(backPreviewSize.getAspectRatio(), frontPreviewSizes);
            }
        }

        if (backPreviewSize == null || frontPreviewSize == null) {
            String log = buildCameraDataLog("There are not valid preview sizes for both cameras: back:", back);
            log += buildCameraDataLog("front:", front);
            throw new CameraRequerimentsException(log);
        }

        // The back camera's output is 640 wide and its picture must reach encodeFrameWidth; the
        // front camera uses 640 for both.
        setCameraSizes(back, backPreviewSize.getSize(), MINIMUM_VIDEO_WIDTH, encodeFrameWidth);
        setCameraSizes(front, frontPreviewSize.getSize(), MINIMUM_VIDEO_WIDTH, MINIMUM_VIDEO_WIDTH);
    }

    private static void checkAutofocus(final Context context) {
        // Fails only when the system feature is missing and the back camera also reports none of
        // auto, continuous-video or continuous-picture focus.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && !hasValidFocusModes()) {
            throw new CameraRequerimentsException(buildCameraDataLog("Autofocus is not available", cameras.get(Side.BACK)));
        }
    }

    private static boolean hasValidFocusModes() {
        List<String> focusModes = cameras.get(Side.BACK).getParameters().getSupportedFocusModes();
        return focusModes != null && (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) || focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
    }

    private static Set<Float> calculateRatios(Set<CameraResolution> result) {
        Set<Float> aspectRatios = new HashSet<>();

        for (CameraResolution r : result) {
            aspectRatios.add(aspectRatio(r.getSize()));
        }

        return aspectRatios;
    }

    private static float aspectRatio(Camera.Size size) {
        return (float) size.width / (float) size.height;
    }

    /**
     * Returns the first front size, narrowest first, whose float ratio is exactly equal to the
     * back ratio, or null.
     */
    private static CameraResolution findFrontPreview(float backAspectRatio, Set<CameraResolution> frontPreviewSizes) {
        boolean found = false;
        Iterator<CameraResolution> itFront = frontPreviewSizes.iterator();
        CameraResolution frontPreviewSize = null;

        while (!found && itFront.hasNext()) {
            frontPreviewSize = itFront.next();

            if (backAspectRatio == frontPreviewSize.getAspectRatio()) {
                found = true;
            }
        }

        return found ? frontPreviewSize : null;
    }

    /**
     * The output height scales with the preview, for example 1280x720 with width 640 gives dx 2
     * and height 360, before calculateFormattedOutput adjusts both.
     */
    private static void setCameraSizes(CameraData cameraData, Camera.Size previewSize, int outputWidth, int minWidthPicture) {
        cameraData.setPreviewSize(previewSize);

        float dx = (float) previewSize.width / (float) outputWidth;
        int outputHeight = (int) ((float) previewSize.height / dx);

        cameraData.setOutputSize(calculateFormattedOutput(previewSize.width, previewSize.height, outputWidth, outputHeight));

        float previewAspectRatio = aspectRatio(previewSize);
        List<Camera.Size> pictureSizesAvailables = new ArrayList<>();

        for (Camera.Size size : cameraData.getParameters().getSupportedPictureSizes()) {
            // Ratios are compared as exact floats, so a picture size whose ratio differs only by
            // rounding is rejected.
            if (size.width >= minWidthPicture && aspectRatio(size) == previewAspectRatio) {
                pictureSizesAvailables.add(size);
            }
        }

        Camera.Size pictureSize = findMaxSupportedSize(pictureSizesAvailables);

        if (pictureSize == null) {
            throw new CameraRequerimentsException(buildCameraDataLog("Unable to find picture size with same aspect ratio: ow:" + outputWidth + " pw:" + minWidthPicture, cameraData));
        }

        // The largest same-ratio picture must be at least as wide as the preview.
        if (previewSize.width > pictureSize.width) {
            throw new CameraRequerimentsException(buildCameraDataLog("Unable to find picture size with required width", cameraData));
        }

        cameraData.setPictureSize(pictureSize);
    }

    /**
     * Joins the message, every supported picture size as "WxH " and the focus mode list's text.
     */
    private static String buildCameraDataLog(String debug, CameraData cameraData) {
        String sizes = "";
        for (Camera.Size size : cameraData.getParameters().getSupportedPictureSizes()) {
            sizes += size.width + "x" + size.height + " ";
        }
        return debug + sizes + cameraData.getParameters().getSupportedFocusModes();
    }

    /**
     * Null before init or for a side without a camera.
     */
    public static CameraData getCameraData(Side side) {
        return cameras == null ? null : cameras.get(side);
    }

    /**
     * Sizes tying on both width and ratio distance collapse to the first one added, because the
     * comparator treats them as equal.
     */
    private static Set<CameraResolution> findMinSupportedSizes(List<Camera.Size> sizes, Size screenSize, int width) {
        float screenAspectRatio = (float) screenSize.getWidth() / (float) screenSize.getHeight();

        TreeSet<CameraResolution> filteredSizes = new TreeSet<>((lhs, rhs) -> {
            int resCompare = Integer.compare(lhs.getSize().width, rhs.getSize().width);
            return resCompare == 0 ? Float.compare(lhs.getAspectDiff(), rhs.getAspectDiff())
                    : resCompare;
        });

        for (Camera.Size s : sizes) {
            if (s.width >= width) {
                float aspectRatio = aspectRatio(s);
                float aspectDiff = Math.abs(screenAspectRatio - aspectRatio);
                filteredSizes.add(new CameraResolution(s, aspectRatio, aspectDiff));
            }
        }

        return filteredSizes;
    }

    /**
     * Returns true when the ratios match. Otherwise it compares the part of the frame left after
     * fitting it to the screen with the output's required height or width.
     */
    private static boolean isOutputVisibleInScreen(final Size screenSize, final Camera.Size cameraSize, final int outputWidthRequired) {
        float screenAspectRatio = (float) screenSize.getWidth() / (float) screenSize.getHeight();
        float cameraAspectRatio = (float) cameraSize.width / (float) cameraSize.height;

        if (screenAspectRatio > cameraAspectRatio) {
            // Reduce width to display it in full screen
            float width = (float) screenSize.getWidth() / cameraAspectRatio;
            float dx = width / screenSize.getHeight();
            int heightInvisible = (int) ((float) cameraSize.height / dx);

            // Check height after the reduce compared with the output
            float invisiblePart = ((float) cameraSize.width / outputWidthRequired);
            float heightRequired = (float) cameraSize.height / invisiblePart;

            return heightInvisible >= heightRequired;
        } else {
            //Reduce height to display it in full screen
            if (screenAspectRatio < cameraAspectRatio) {
                float height = screenSize.getHeight() * cameraAspectRatio;
                float dx = height / screenSize.getWidth();
                int widthInvisible = (int) ((float) cameraSize.width / dx);

                // Check width of output compared with the required with the output
                return widthInvisible >= outputWidthRequired;
            }
        }

        // Aspect ratios are the same, everything output is visible
        return true;
    }

    private static Camera.Size findMaxSupportedSize(List<Camera.Size> sizes) {
        // Collections.max returns the largest qualifying size: widest first, then the highest
        // height.
        return sizes.isEmpty() ? null : Collections.max(sizes, (lhs, rhs) -> {
            int widthCompare = Integer.compare(lhs.width, rhs.width);

            if (widthCompare == 0) {
                return Integer.compare(lhs.height, rhs.height);
            }

            return widthCompare;
        });
    }

    /**
     * Rounds up to a multiple of factorNumber; if that exceeds maxValue it rounds maxValue down
     * instead. For example, (719,4,720) gives 720, and (722,4,720) gives 724, which is capped to
     * 720.
     */
    private static int roundUp(int value, int factorNumber, int maxValue) {
        int newValue = (value + factorNumber - 1) / factorNumber * factorNumber;
        return newValue > maxValue ? maxValue / factorNumber * factorNumber : newValue;
    }

    /**
     * For 1280x720 scaled to 640x360, the loop settles on 1/2, both sides round to multiples of 4
     * (1280x720), and halving yields 640x360.
     */
    private static Size calculateFormattedOutput(int origWidth, int origHeight, int scaledWidth, int scaledHeight) {
        int pixelsNeeded = scaledWidth * scaledHeight;
        int pixelsInOriginal = origWidth * origHeight;
        int clampToOriginal = pixelsInOriginal;
        Fraction scale = new Fraction();
        Fraction resultFraction = new Fraction();
        int lastDiff = Integer.MAX_VALUE;

        // Linear scales go 3/4, 1/2, 3/8, 1/4, 3/16 and so on, halving every two steps. The loop
        // stops once the squared scale brings the pixel count to pixelsNeeded or below, keeping
        // the closest count seen on either side.
        while (scale.scalePixelCount(pixelsInOriginal) > pixelsNeeded) {
            if (scale.numerator % 3 == 0 && scale.denominator % 2 == 0) {
                scale.numerator /= 3;
                scale.denominator /= 2;
            } else {
                scale.numerator *= 3;
                scale.denominator *= 4;
            }

            int pixelsInScaled = scale.scalePixelCount(pixelsInOriginal);
            if (pixelsInScaled > clampToOriginal) {
                continue;
            }
            int diff = Math.abs(pixelsNeeded - pixelsInScaled);
            if (diff < lastDiff) {
                lastDiff = diff;
                // Copy the values, scale keeps changing in later iterations
                resultFraction = new Fraction();
                resultFraction.numerator = scale.numerator;
                resultFraction.denominator = scale.denominator;
            }
        }

        int clampedWidth = origWidth;
        int clampedHeight = origHeight;
        float imageAspectRatio = (float) clampedWidth / (float) clampedHeight;
        clampedWidth = Math.min(clampedWidth, (int) (clampedHeight * imageAspectRatio));
        clampedHeight = Math.min(clampedHeight, (int) (origWidth / imageAspectRatio));

        // A multiple of twice the denominator makes the division below exact and leaves even
        // dimensions; a value above the original is rounded down instead.
        clampedWidth = roundUp(clampedWidth, resultFraction.denominator * 2, origWidth);
        clampedHeight = roundUp(clampedHeight, resultFraction.denominator * 2, origHeight);

        int scaledWidthResult = clampedWidth / resultFraction.denominator * resultFraction.numerator;
        int scaledHeightResult = clampedHeight / resultFraction.denominator * resultFraction.numerator;

        return new Size(scaledWidthResult, scaledHeightResult);
    }

    public enum Side {
        FRONT, BACK
    }

    /**
     * scalePixelCount squares both terms because the scale applies to width and height. For
     * example, 3/4 of 921600 pixels gives 518400.
     */
    static class Fraction {
        int numerator = 1;
        int denominator = 1;

        int scalePixelCount(int pixelCount) {
            return numerator * numerator * pixelCount / (denominator * denominator);
        }
    }

    /**
     * A supported size with its ratio and its distance from the screen ratio; its ordering and set
     * equality come from the comparator in findMinSupportedSizes.
     */
    @AllArgsConstructor
    @Data
    @NoArgsConstructor
    static class CameraResolution {
        Camera.Size size;
        float aspectRatio;
        float aspectDiff;
    }

    /**
     * id is the index given to Camera.open and parameters is the snapshot taken in init; the three
     * sizes stay null until setCameraSizes fills them.
     */
    @Data
    public static class CameraData {
        private final int id;
        private final Side side;
        private final Camera.Parameters parameters;

        private Size outputSize;
        public Camera.Size previewSize;
        public Camera.Size pictureSize;

        public CameraData(final int id, final Side side, final Camera.Parameters parameters) {
            this.id = id;
            this.side = side;
            this.parameters = parameters;
        }
    }
}
