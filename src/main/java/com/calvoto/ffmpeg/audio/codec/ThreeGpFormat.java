package com.calvoto.ffmpeg.audio.codec;

//AMR NB audio in a (3gp) container
public class ThreeGpFormat extends AmrNbCodec{

    /**
     * Only the labels change; the key, 8000 Hz rate and mono layout come from AmrNbCodec.
     */
    @Override
    public String getExtension(){
        return "3gp";
    }

    @Override
    public String getCodecName(){
        return "3GP";
    }
}
