/*
 * Picks a container format for a requested video and audio codec pair. findFormat maps the video
 * name to a canonical encoder name, then walks the shared formats list in order. For the first
 * matching pair it writes the chosen encoder names into that shared instance and returns it, so
 * later calls change the same object.
 */
package com.calvoto.ffmpeg.container;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormatRegistry {
    /**
     * Order decides ties: MP4 is tried before MKV, so "h264" with "aac" returns the Mp4Format
     * instance.
     */
    public final static List<ContainerFormat> formats = new ArrayList<>(Arrays.asList(
            new Mp4Format(),
            new MkvFormat()
    ));

    public static ContainerFormat findFormat(final String vc, final String ac) {
        if (vc == null)
            return null;
        // Normalize codec name
        String codec = normalizeVideoCodec(vc);
        if (TextUtils.isEmpty(codec))
            return null;
        
        for (final ContainerFormat f : formats) {
            for (final String videoEncoder : f.getVideoEncoders()) {
                // This is a substring test, so the canonical name only has to occur inside an
                // encoder name.
                if (videoEncoder.toLowerCase().contains(codec.toLowerCase())) {
                    f.setVideoCodec(videoEncoder);
                    // A null or empty audio name clears the audio codec and accepts the first
                    // video match alone.
                    if (TextUtils.isEmpty(ac)) {
                        f.setAudioCodec(null);
                        return f;
                    }

                    // If no audio encoder matches, the search goes on to later formats: "h264"
                    // with "vorbis" fails in MP4 and then returns MKV with libvorbis.
                    for (final String audioEncoder : f.getAudioEncoders()) {
                        if (audioEncoder.toLowerCase().contains(ac.toLowerCase())) {
                            f.setAudioCodec(audioEncoder);
                            return f;
                        }

                    }
                }
            }

        }
        return null;
    }
    
    // normalize confused names for video-codecs
    private static String normalizeVideoCodec(String vc) {
        if (vc == null)
            return null;
        switch(vc.toLowerCase().trim()) {
            case "vpx":
            case "vp8":
            case "libvpx":
                return "libvpx";
            case "vp9":
            case "libvpx-vp9":
                return "libvpx-vp9";
            case "libx264":
            case "h264":
            case "h.264":
            case "x264":
                return "libx264";
            case "mpeg4":
                return "mpeg4";
            default:
                // Unknown names map to an empty string, which findFormat turns into null.
                return "";
        }
    }
}
