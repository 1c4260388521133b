package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Adds the sample rates and qualities an audio codec accepts.
 */
public abstract class AudioCodec extends BaseCodec {

    public AudioCodec(String name) {
        super(name);
    }

    public abstract List<Float> getSupportedRates();

    public abstract List<Float> getSupportedQualities();
}
