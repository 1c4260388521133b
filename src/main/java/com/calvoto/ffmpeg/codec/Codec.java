package com.calvoto.ffmpeg.codec;

import java.util.List;

/**
 * Keywords are matched by substring in CodecRegistry.findCodec. The codec name is matched
 * case-insensitively in findCodecByName.
 */
public interface Codec {
    List<String> getKeywords();
    String getCodecName();
    String getExtension();
}
