package com.calvoto.ffmpeg.codec;

import java.util.List;

/**
 * A Codec that also exposes synonyms.
 */
public interface ExtendedCodec extends Codec {
    List<String> getSynonyms();
}
