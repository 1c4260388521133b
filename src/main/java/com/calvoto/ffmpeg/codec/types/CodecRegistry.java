/*
 * Maps loose codec or format strings to shared codec instances from a fixed list. findCodec first
 * normalizes the input to a canonical encoder name, then returns the first listed codec that has
 * an audio encoder containing that name. findCodecByName instead compares getCodecName exactly,
 * ignoring case.
 */
package com.calvoto.ffmpeg.codec.types;

import android.text.TextUtils;

import com.calvoto.ffmpeg.audio.codec.AmrNbCodec;
import com.calvoto.ffmpeg.audio.codec.AmrWbCodec;
import com.calvoto.ffmpeg.audio.codec.FdkAacCodec;
import com.calvoto.ffmpeg.audio.codec.M4aFormat;
import com.calvoto.ffmpeg.audio.codec.Mp3Codec;
import com.calvoto.ffmpeg.audio.codec.OggVorbisCodec;
import com.calvoto.ffmpeg.audio.codec.OpusCodec;
import com.calvoto.ffmpeg.audio.codec.Ac3Codec;
import com.calvoto.ffmpeg.audio.codec.ThreeGpFormat;
import com.calvoto.ffmpeg.audio.codec.WmaCodec;
import com.calvoto.ffmpeg.lossless.AiffFormat;
import com.calvoto.ffmpeg.lossless.FlacFormat;
import com.calvoto.ffmpeg.lossless.WavFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodecRegistry {

    /**
     * The order of this list decides ties, because both lookups return the first match. The
     * instances are shared by every caller, so a rename through findCodec is seen everywhere.
     */
    public static final List<BaseCodec> codecs = new ArrayList<>(Arrays.asList(
            new FdkAacCodec(),
            new M4aFormat(),
            new Mp3Codec(),
            new WmaCodec(),
            new OpusCodec(),
            new AmrNbCodec(),
            new ThreeGpFormat(),
            new AmrWbCodec(),
            new OggVorbisCodec(),
            new WavFormat(),
            new FlacFormat(),
            new Ac3Codec(),
            new AiffFormat()
    ));

    public static BaseCodec findCodec(String codec) {
        if (codec == null) {
            return null;
        }

        codec = normalizeCodecName(codec);
        if (TextUtils.isEmpty(codec)) {
            return null;
        }

        // Matching is by substring, ignoring case: normalized "aac" matches any encoder string
        // that contains "aac".
        for (BaseCodec item : codecs) {
            for (String keyword : item.getAudioEncoders()) {
                if (keyword.toLowerCase().contains(codec.toLowerCase())) {
                    // This mutates the shared instance, so its name becomes the most recent
                    // normalized query.
                    item.setName(codec);
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * The order of the checks matters. "amr_wb", "amrwb" and "amrwbenc" are tested before the
     * generic "amr", so "amrnb" maps to "amr_nb". A "pcm_" name passes through lowercased and
     * trimmed, so "PCM_S16LE " becomes "pcm_s16le". Unmatched input is returned lowercased and
     * trimmed.
     */
    private static String normalizeCodecName(String codec) {
        if (TextUtils.isEmpty(codec)) {
            return "";
        }

        codec = codec.toLowerCase().trim();

        if (codec.startsWith("pcm_")) {
            return codec;
        }
        else if (codec.contains("aac") || codec.contains("mp4") || codec.contains("m4a")) {
            return "aac";
        }
        else if (codec.contains("mp3")) {
            return "libmp3lame";
        }
        else if (codec.contains("ogg") || codec.contains("vorbis")) {
            return "libvorbis";
        }
        else if (codec.contains("amrwb") || codec.contains("amr_wb") || codec.contains("amrwbenc")) {
            return "amr_wb";
        }
        else if (codec.contains("amr")) {
            return "amr_nb";
        }
        else if (codec.contains("flac")) {
            return "flac";
        }
        else if (codec.contains("wmav")) {
            return "wmav2";
        }
        else if (codec.contains("opus")) {
            return "libopus";
        }

        return codec;
    }

    /**
     * Returns null for a null name or when no codec name matches.
     */
    public static BaseCodec findCodecByName(String name) {
        if (name == null) {
            return null;
        }

        for (BaseCodec item : codecs) {
            if (item.getCodecName().equalsIgnoreCase(name)) {
                return item;
            }
        }

        return null;
    }
}
