/*
 * Lists the choices for WAV output: three pcm_*le encoders, three bit depths, fourteen sample
 * rates and three channel layouts. getPcmCodec also builds an encoder name straight from a bit
 * depth.
 */
package com.calvoto.ffmpeg.lossless;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WavFormat extends VideoCodec {

    public WavFormat(String key) {
        super(key);
    }

    public WavFormat() {
        this("pcm_s16le");
    }

    @Override
    public List<String> getAudioEncoders() {
        return new ArrayList<>(Arrays.asList(
                "pcm_s16le",
                "pcm_s24le",
                "pcm_s32le"));
    }

    /**
     * Builds the name by formatting: 24 gives "pcm_s24le". The value is not checked against
     * getAudioEncoders, so 8 gives "pcm_s8le", which that list lacks.
     */
    public String getPcmCodec(int bitsPerSample) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "pcm_s%dle", bitsPerSample);
    }

    @Override
    public List<Integer> getBitDepths() {
        // Same order as getAudioEncoders, so index i of one pairs with index i of the other.
        return new ArrayList<>(Arrays.asList(16, 24, 32));
    }

    @Override
    public List<Integer> getSampleRates() {
        // Fixed-size because Arrays.asList is returned directly; add or remove throws.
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
        return Arrays.asList(
                AudioChannel.MONO,
                AudioChannel.STEREO,
                new AudioChannel(6, "5.1"));
    }

    @Override
    public String getExtension() {
        return "wav";
    }

    @Override
    public String getCodecName() {
        return "WAV";
    }
}
