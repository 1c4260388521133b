/*
 * Describes the amr_wb encoder in the same shape as AmrNbCodec: a single 16000 Hz sample rate,
 * mono only, nine fractional CBR bitrates and a null ABR list.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AmrWbCodec extends AudioCodec{

    public AmrWbCodec(String key){
        super(key);
    }

    public AmrWbCodec(){
        this("amr_wb");
    }

    @Override
    public List<Float> getCbrBitrates(){
       // Values rise from 6.6 to 23.85; a new ArrayList is returned on each call, so callers may
       // edit it.
       return new ArrayList<>(Arrays.asList(6.6f, 8.85f, 12.65f, 14.25f, 15.85f, 18.25f,
               19.85f, 23.05f, 23.85f));
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singletonList("amr_wb"));

    }

    @Override
    public List<Integer> getSampleRates(){
        // A single-element, fixed-size list; this class reports no other rate.
        return Arrays.asList(16000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO);
    }

    @Override
    public List<Float> getAbrBitrates(){
        // ABR bitrates are null; callers read bitrates from the CBR list.
        return null;
    }

    @Override
    public String getExtension(){
        // Same "amr" extension as AmrNbCodec; the codec name distinguishes them.
        return "amr";
    }

    @Override
    public String getCodecName(){
        return "AMR WB";
    }
}
