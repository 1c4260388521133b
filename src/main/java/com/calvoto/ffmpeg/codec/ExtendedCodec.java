package com.calvoto.ffmpeg.codec;

import java.util.List;

/**
 * A Codec that also lists video encoders.
 */
public interface ExtendedCodec extends Codec {
    List<String> getVideoEncoders();
}
