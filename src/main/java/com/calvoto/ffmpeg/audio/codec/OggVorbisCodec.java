/*
 * Describes the libvorbis encoder, which lists ABR and VBR bitrates but no CBR ones. toVbrQuality
 * converts a VBR bitrate from the private bitrate table to the quality at the same position in the
 * quality table.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OggVorbisCodec extends AudioCodec implements CodecCapability{

    /**
     * Parallel arrays of eleven entries each; the qualities start at -1, so the lowest bitrate,
     * 45, maps to a negative value.
     */
    private Integer[] bitrateTable = new Integer[]{45,64,80,96,112,128,160,192,224,256,320};
    private Integer[] qualityTable = new Integer[]{-1, 0, 1, 2, 3, 4, 5, 6, 7,8,9};

    public OggVorbisCodec(String key){
        super(key);
    }

    public OggVorbisCodec(){
        this("libvorbis");
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singleton("libvorbis"));
    }

    @Override
    public List<Float> getCbrBitrates(){
        // Returns null, not an empty list; only ABR bitrates are listed for this codec.
        return null;
    }

    @Override
    public List<Float> getAbrBitrates(){
      return new ArrayList<>(Arrays.asList(48.0f,56.0f,64.0f,96.0f,128.0f,160.0f,192.0f,208.0f,224.0f
        ,240.0f,256.0f,320.0f));
    }

    @Override
    public List<Integer> getSampleRates(){
        return Arrays.asList(8000, 11025, 16000, 22050, 32000, 44100, 48000);
    }

    /**
     * Example: 128 is at index 5 and returns quality 4, while 45 returns -1, which here is a real
     * quality and not a not-found marker. A bitrate outside the table makes indexOf return -1, and
     * the array access throws.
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
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO,AudioChannel.STEREO,new AudioChannel(6,
        "5.1"));
    }

    @Override
    public String getVbrOption(){
        return "-q:a";
    }

    @Override
    public String getExtension(){
        return "ogg";
    }

    @Override
    public String getCodecName(){
        return "OGG";
    }
}
