package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Adds the bit depths a lossless codec accepts.
 */
public abstract class VideoCodec extends BaseCodec {

    public VideoCodec(String name) {
        super(name);
    }

    public abstract List<Integer> getBitDepths();
}
