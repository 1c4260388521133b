package com.calvoto.videotomp3.helper.encoder;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Asks the device's H.264 encoders whether a frame size can be encoded, and gives the scale filter
 * that brings a size within their limits with even sides.
 */
public class VideoEncoderHelper {

    /**
     * True when some H.264 (avc) encoder on the device takes width x height.
     */
    public static boolean supportsH264(Context context, int width, int height) {
        MediaCodecInfo.VideoCapabilities caps = getAvcCapabilities();
        return caps != null && caps.isSizeSupported(width, height);
    }

    /**
     * "scale=w:h" that shrinks width x height, keeping its aspect, within the largest size the avc
     * encoder takes, with both sides even; "" when the size needs no change.
     */
    public static String getScaleFilter(int width, int height) {
        int w = width;
        int h = height;
        MediaCodecInfo.VideoCapabilities caps = getAvcCapabilities();
        if (caps != null && w > 0 && h > 0) {
            double scale = Math.min(1d, Math.min(
                    caps.getSupportedWidths().getUpper() / (double) w,
                    caps.getSupportedHeights().getUpper() / (double) h));
            w = (int) (w * scale);
            h = (int) (h * scale);
        }
        w -= w % 2;
        h -= h % 2;
        if (w == width && h == height) {
            return "";
        }
        return "scale=" + w + ":" + h;
    }

    private static MediaCodecInfo.VideoCapabilities getAvcCapabilities() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info.getCapabilitiesForType(type).getVideoCapabilities();
                }
            }
        }
        return null;
    }
}
