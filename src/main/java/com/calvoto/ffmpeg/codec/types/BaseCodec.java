/*
 * Base type for registry codecs. It holds a mutable name, which CodecRegistry.findCodec overwrites
 * with the normalized encoder it matched, and requires sample rates and channel layouts.
 */
package com.calvoto.ffmpeg.codec.types;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.Codec;

import java.util.List;

public abstract class BaseCodec implements Codec {

    private String name;

    public BaseCodec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract List<Integer> getSampleRates();

    public abstract List<AudioChannel> getChannelLayouts();
}
