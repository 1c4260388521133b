/*
 * Lists the choices for AIFF output: three pcm_*be encoders, three bit depths, fourteen sample
 * rates and three channel layouts, plus extension and display name. It extends VideoCodec and
 * hands the constructor a key, pcm_s16be by default.
 */
package com.calvoto.ffmpeg.lossless;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AiffFormat extends VideoCodec {
    public AiffFormat(String key) {
        super(key);
    }

    public AiffFormat() {
        this("pcm_s16be");
    }

    @Override
    public List<String> getAudioEncoders() {
        // A new ArrayList on each call, so callers may add to or remove from it freely.
        return new ArrayList<>(Arrays.asList(
                "pcm_s16be",
                "pcm_s24be",
                "pcm_s32be"));
    }

    /**
     * Bit depths, one per audio encoder in the same order: 16 maps to pcm_s16be and 32 to pcm_s32be.
     */
    @Override
    public List<Integer> getBitDepths() {
        return new ArrayList<>(Arrays.asList(16, 24, 32));
    }

    @Override
    public List<Integer> getSampleRates() {
        // Arrays.asList is returned directly, so this list is fixed-size, unlike the encoder and
        // depth lists: add or remove throws UnsupportedOperationException.
        return Arrays.asList(
                8000,
                11025,
                12000,
                16000,
                22050,
                24000,
                32000,
                44100,
                48000,
                64000,
                88200,
                96000,
                176400,
                192000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts() {
        // Also fixed-size; the third layout is built here from 6 and "5.1" on each call instead of
        // coming from a constant.
        return Arrays.asList(
                AudioChannel.MONO,
                AudioChannel.STEREO,
                new AudioChannel(6, "5.1"));
    }

    @Override
    public String getExtension() {
        return "aiff";
    }

    @Override
    public String getCodecName() {
        return "AIFF";
    }
}
