/*
 * Describes the wmav2 encoder: seven CBR bitrates from 64 to 320, seven sample rates, mono or
 * stereo layouts and no ABR list. Unlike the Mp3, Vorbis, Opus and FDK AAC classes, it does not
 * implement CodecCapability.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WmaCodec extends AudioCodec{

    public WmaCodec(String key){
       super(key);
    }

    public WmaCodec(){
        this("wmav2");
    }

    @Override
    public List<Integer> getSampleRates(){
        // Fixed-size list from Arrays.asList; adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(8000, 11025, 16000, 22050, 32000, 44100, 48000);
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singletonList("wmav2"));
    }

    @Override
    public List<Float> getCbrBitrates(){
        // A new ArrayList on each call, so callers may change the result freely.
        return new ArrayList<>(Arrays.asList(64.0f,96.0f,128.0f,160.0f,192.0f,256.0f,
        320.0f));
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO, AudioChannel.STEREO);
    }

    @Override
    public List<Float> getAbrBitrates(){
        // Null, not empty: only the CBR list describes this codec's bitrates.
        return null;
    }

    @Override
    public String getExtension(){
        return "wma";
    }

    @Override
    public String getCodecName(){
        return "WMA";
    }
}
