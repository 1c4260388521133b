/*
 * Describes the libmp3lame encoder with identical CBR and ABR bitrate lists, sample rates up to
 * 48000 Hz and mono or stereo layouts. Through CodecCapability it also maps a chosen VBR bitrate
 * to a quality number, using two parallel private arrays read by getVbrBitrates and toVbrQuality.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Mp3Codec extends AudioCodec implements CodecCapability{

    /**
     * Bitrates run from highest to lowest, so quality 0 pairs with 254 and quality 9 with 65; the
     * two arrays must stay equal in length.
     */
    private Integer[] bitrateTable = new Integer[]{254, 225, 190, 175, 165, 130, 115, 100,85,65};
    private Integer[] qualityTable = new Integer[]{0,1,2,3,4,5,6,7,8,9};

    public Mp3Codec(String key){
        super(key);
    }

    public Mp3Codec(){
        this("libmp3lame");
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singleton("libmp3lame"));
    }

    @Override
    public List<Float> getCbrBitrates(){
        return new ArrayList<>(Arrays.asList(32.0f, 40.0f, 48.0f, 56.0f, 64.0f, 80.0f, 96.0f, 112.0f,
        128.0f, 160.0f, 192.0f, 224.0f, 256.0f, 320.0f));
    }

    @Override
    public List<Float> getAbrBitrates(){
        // Same values as the CBR list.
        return new ArrayList<>(Arrays.asList(32.0f, 40.0f, 48.0f, 56.0f, 64.0f, 80.0f, 96.0f, 112.0f,
        128.0f, 160.0f, 192.0f, 224.0f, 256.0f, 320.0f));
    }

    /**
     * Example: 190 sits at index 2 and returns quality 2. Boxing lets indexOf match the int
     * against the Integer list; an unlisted bitrate gives -1, and the array access then throws.
     */
    @Override
    public int toVbrQuality(int bitRate){
        int i = getVbrBitrates().indexOf(bitRate);
        return qualityTable[i];
    }

    @Override
    public List<Integer> getVbrBitrates(){
       return new ArrayList<>(Arrays.asList(bitrateTable));
    }

    @Override
    public List<Integer> getSampleRates(){
        return Arrays.asList(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO, AudioChannel.STEREO);
    }

    @Override
    public String getVbrOption(){
        return "-q:a";
    }

    @Override
    public String getExtension(){
        return "mp3";
    }

    @Override
    public String getCodecName(){
        return "MP3";
    }
}
