/*
 * Describes the ac3 encoder as an AudioCodec: a table of CBR bitrates from 32 to 640, three sample
 * rates and six channel layouts, with "ac3" as the key, encoder name and extension. Each getter
 * builds its list anew on every call, so callers share no state.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Ac3Codec extends AudioCodec{


    public Ac3Codec(){
        super("ac3");
    }


    @Override
    public List<Float> getCbrBitrates(){
        // Wrapped in a new ArrayList, so a caller may add or remove entries without changing what
        // later calls return.
        return new ArrayList<>(Arrays.asList(32.0f,40.0f,48.0f,56.0f,64.0f,80.0f,96.0f,112.0f,128.0f
        ,160.0f,192.0f,224.0f,256.0f,320.0f,384.0f,448.0f,512.0f,576.0f,640.0f));
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singleton("ac3"));
    }

    @Override
    public List<Integer> getSampleRates(){
        return Arrays.asList(32000, 44100, 48000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        // Layouts past stereo are built here as AudioChannel objects with a channel count and a
        // label, for example 6 channels labelled 5.1.
        return Arrays.asList(AudioChannel.MONO,AudioChannel.STEREO, new AudioChannel(3,
                "3.0"),new AudioChannel(4,
                "3.1"),new AudioChannel(5,
                "5.0"),new AudioChannel(6, "5.1"));
    }

    @Override
    public List<Float> getAbrBitrates(){
        // Null ABR bitrates; only the CBR list applies.
        return null;
    }

    @Override
    public String getExtension(){
        return "ac3";
    }

    @Override
    public String getCodecName(){
        return "AC3";
    }
}
