package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Maps format values to native ids and lists the supported profiles.
 */
public interface CodecCapability {

    String getFormatName();

    int toNativeId(int format);

    List<Integer> getProfiles();
}
