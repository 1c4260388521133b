package com.calvoto.ffmpeg.codec;

import java.util.List;

/**
 * Audio encoders are matched by substring in CodecRegistry.findCodec. The codec name is matched
 * case-insensitively in findCodecByName.
 */
public interface Codec {
    List<String> getAudioEncoders();
    String getCodecName();
    String getExtension();
}
