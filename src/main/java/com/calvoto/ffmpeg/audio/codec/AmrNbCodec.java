/*
 * Describes the amr_nb encoder: one 8000 Hz sample rate, mono only, four CBR bitrates and no ABR
 * list. The no-argument constructor supplies the key "amr_nb", while the String constructor lets a
 * subclass or caller choose another key.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AmrNbCodec extends AudioCodec{

    public AmrNbCodec(String key){
        super(key);
    }

    public AmrNbCodec(){
        this("amr_nb");
    }

    @Override
    public List<Float> getCbrBitrates(){
        // A small fixed set whose values are not whole numbers, unlike the other codecs' CBR
        // lists.
        return new ArrayList<>(Arrays.asList(7.4f, 7.95f, 10.2f, 12.2f));
    }


    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singletonList("amr_nb"));
    }

    @Override
    public List<Integer> getSampleRates(){
        // Arrays.asList gives a fixed-size list, so callers cannot add rates to it.
        return Arrays.asList(8000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO);
    }

    @Override
    public List<Float> getAbrBitrates(){
        return null;
    }

    @Override
    public String getExtension(){
        return "amr";
    }

    @Override
    public String getCodecName(){
        return "AMR NB";
    }
}
