package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Adds the constant (CBR) and average (ABR) bitrates an audio codec accepts.
 */
public abstract class AudioCodec extends BaseCodec {

    public AudioCodec(String name) {
        super(name);
    }

    public abstract List<Float> getAbrBitrates();

    public abstract List<Float> getCbrBitrates();
}
