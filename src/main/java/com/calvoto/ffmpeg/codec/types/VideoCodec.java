package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Adds the pixel formats a video codec accepts.
 */
public abstract class VideoCodec extends BaseCodec {

    public VideoCodec(String name) {
        super(name);
    }

    public abstract List<Integer> getSupportedPixelFormats();
}
