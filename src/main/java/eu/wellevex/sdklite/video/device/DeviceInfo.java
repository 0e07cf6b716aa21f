package eu.wellevex.sdklite.video.device;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class DeviceInfo {
    /**
     * True when the device has a hardware encoder for a WebRTC video codec (VP8 or H.264); the
     * platform's software codecs are named OMX.google.* or c2.android.*.
     */
    public static boolean isRTCHWSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            String name = info.getName();
            if (!info.isEncoder() || name.startsWith("OMX.google.") || name.startsWith("c2.android.")) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equals("video/x-vnd.on2.vp8") || type.equals("video/avc")) return true;
            }
        }
        return false;
    }
}
