/*
 * Reuses every FdkAacCodec table and the libfdk_aac key, changing only the extension and the name.
 */
package com.calvoto.ffmpeg.audio.codec;

//Format for (m4a) container
public class M4aFormat extends FdkAacCodec{

    @Override
    public String getExtension(){
        return "m4a";
    }

    @Override
    public String getCodecName(){
        return "M4A";
    }
}
