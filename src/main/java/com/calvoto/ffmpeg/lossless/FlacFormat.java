/*
 * Lists the choices for FLAC output: a single flac encoder, bit depths 16 and 24, fourteen sample
 * rates and three channel layouts. Its constructor passes the key "flac" to VideoCodec by default.
 */
package com.calvoto.ffmpeg.lossless;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlacFormat extends VideoCodec {
    public FlacFormat(String key) {
        super(key);
    }

    public FlacFormat() {
        this("flac");
    }

    @Override
    public List<String> getAudioEncoders() {
        // Wrapped in an ArrayList because Collections.singleton alone is immutable; the result is
        // a one-element list that callers can change.
        return new ArrayList<>(Collections.singleton("flac"));
    }


    @Override
    public List<Integer> getBitDepths() {
        // Only 16 and 24 here, while the AIFF and WAV lists also offer 32.
        return new ArrayList<>(Arrays.asList(16, 24));
    }

    @Override
    public List<Integer> getSampleRates() {
        // Returned without copying, so the list is fixed-size and add or remove throws.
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
        // Fixed-size too, with the third layout built from 6 and "5.1" on each call.
        return Arrays.asList(
                AudioChannel.MONO,
                AudioChannel.STEREO,
                new AudioChannel(6, "5.1"));
    }

    @Override
    public String getExtension() {
        return "flac";
    }
    
    @Override
    public String getCodecName() {
        return "FLAC";
    }
}
