/*
 * Describes the libfdk_aac encoder, adding VBR through CodecCapability to the CBR, sample-rate and
 * channel tables of AudioCodec. Two private arrays pair each VBR bitrate with a quality level:
 * getVbrBitrates exposes the bitrates and toVbrQuality maps one back to its level by position.
 */
package com.calvoto.ffmpeg.audio.codec;

import com.calvoto.ffmpeg.audio.AudioChannel;
import com.calvoto.ffmpeg.codec.types.AudioCodec;
import com.calvoto.ffmpeg.codec.types.CodecCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FdkAacCodec extends AudioCodec implements CodecCapability{

    public FdkAacCodec(){
        super("libfdk_aac");
    }

    /**
     * Parallel to qualityTable: the bitrate at each index maps to the quality at the same index,
     * so both arrays must keep the same length and order.
     */
    private Integer[] bitrateTable = new Integer[]{64, 80, 96, 128, 192};
    private Integer[] qualityTable = new Integer[]{1,2,3,4,5};

    @Override
    public List<Float> getCbrBitrates(){
        return new ArrayList<>(Arrays.asList(8.0f,16.0f,32.0f,40.0f,48.0f,56.0f,
        64.0f,80.0f,96.0f,112.0f,128.0f,160.0f,192.0f,224.0f,256.0f,320.0f));
    }

    @Override
    public List<String> getAudioEncoders(){
        return new ArrayList<>(Collections.singleton("libfdk_aac"));

    }

    /**
     * Looks the bitrate up by position; for example, 96 is at index 2 and gives quality 3. A
     * bitrate not in the table yields index -1, and the array access throws
     * ArrayIndexOutOfBoundsException.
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
        return Arrays.asList(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000, 96000);
    }

    @Override
    public List<AudioChannel> getChannelLayouts(){
        return Arrays.asList(AudioChannel.MONO, AudioChannel.STEREO, new AudioChannel(6, "5.1"));
    }

    @Override
    public String getVbrOption(){
        return "-vbr";
    }

    @Override
    public List<Float> getAbrBitrates(){
        return null;
    }

    @Override
    public String getExtension(){
        // Same extension and codec name as AacCodec; only the "libfdk_aac" key differs.
        return "aac";
    }

    @Override
    public String getCodecName(){
        return "AAC";
    }
}
