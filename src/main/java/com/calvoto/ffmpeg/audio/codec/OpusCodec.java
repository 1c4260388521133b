/*
 * Describes the libopus encoder, whose CBR and ABR lists carry the same thirty bitrates from 8 to
 * 256, with the VBR bitrates given as the same values in integer form. Unlike the other VBR codecs
 * here, it keeps no quality table: toVbrQuality passes the bitrate through unchanged.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OpusCodec extends AudioCodec implements CodecCapability{

    public OpusCodec(String key){
        super(key);
    }

    public OpusCodec(){
        this("libopus");
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singletonList("libopus"));
    }

    @Override
    public List<Float> getCbrBitrates(){
        // Each call builds a fresh mutable list; getAbrBitrates holds an identical but separate
        // copy, so editing one does not change the other.
        return new ArrayList<>(Arrays.asList(
                8.0f,9.0f,10.0f,12.0f,14.0f,16.0f,20.0f,24.0f,28.0f,32.0f,40.0f,48.0f,
                56.0f,64.0f,72.0f,80.0f,88.0f,96.0f,104.0f,112.0f,120.0f,128.0f,144.0f
                ,160.0f,176.0f,192.0f,208.0f,224.0f,240.0f,256.0f));
    }

    @Override
    public List<Float> getAbrBitrates(){
        return new ArrayList<>(Arrays.asList(
                8.0f,9.0f,10.0f,12.0f,14.0f,16.0f,20.0f,24.0f,28.0f,32.0f,40.0f,48.0f,
                56.0f,64.0f,72.0f,80.0f,88.0f,96.0f,104.0f,112.0f,120.0f,128.0f,144.0f
                ,160.0f,176.0f,192.0f,208.0f,224.0f,240.0f,256.0f));
    }

    @Override
    public List<Integer> getSampleRates(){
        return Arrays.asList(8000,12000,16000,24000,48000);
    }

    @Override
    public List<Integer> getVbrBitrates(){
        // Same values as the CBR list, held as integers.
        return new ArrayList<Integer>(Arrays.asList(8,9,10,12,14,16,20,24,28,32,40,48,56,64,72,80,88,96,104,112,120,128,144
        ,160,176,192,208,224,240,256));
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO, AudioChannel.STEREO, new AudioChannel(6, "5.1"));
    }

    /**
     * Identity mapping, so the VBR value is the bitrate itself; for example, 96 returns 96. Any
     * int is accepted, including values not in getVbrBitrates, since nothing is looked up or
     * checked.
     */
    @Override
    public int toVbrQuality(int bitRate){
        return bitRate;
    }

    @Override
    public String getVbrOption(){
        return "-vbr";
    }

    @Override
    public String getExtension(){
        return "opus";
    }

    @Override
    public String getCodecName(){
        return "OPUS";
    }
}
