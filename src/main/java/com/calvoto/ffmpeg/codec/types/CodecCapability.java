package com.calvoto.ffmpeg.codec.types;

import java.util.List;

/**
 * Lists the VBR bitrates, maps each to the codec's quality level and names the VBR option.
 */
public interface CodecCapability {

    String getVbrOption();

    int toVbrQuality(int bitrate);

    List<Integer> getVbrBitrates();
}
