package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Built-in "aac" encoder. It shares its extension and codec name with FdkAacCodec, so only the
 * key tells them apart.
 */
public class AacCodec extends AudioCodec{

    public AacCodec(String key){
        super(key);
    }

    public AacCodec(){
        this("aac");
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singletonList("aac"));
    }

    @Override
    public List<Float> getCbrBitrates(){
        return new ArrayList<>(Arrays.asList(8.0f,16.0f,24.0f,32.0f,64.0f,72.0f,80.0f,88.0f,96.0f,
        104.0f,112.0f,120.0f,128.0f,144.0f,160.0f,176.0f,192.0f,208.0f,224.0f,240.0f,256.0f,320.0f));
    }

    @Override
    public List<Float> getAbrBitrates(){
        // ABR bitrates are null here, so callers must check for null and use the CBR list.
        return null;
    }

    @Override
    public List<Integer> getSampleRates(){
        // Fixed-size list: adding or removing entries throws.
        return Arrays.asList(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000, 96000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO, AudioChannel.STEREO, new AudioChannel(6, "5.1"));
    }

    @Override
    public String getExtension(){
        return "aac";
    }

    @Override
    public String getCodecName(){
        return "AAC";
    }
}
