/*
 * Describes the mp4 container with two video and two audio encoder names, its extension and
 * display name. These are the candidates findFormat tries first.
 */
package com.calvoto.ffmpeg.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mp4Format extends ContainerFormat {

    public Mp4Format(String videoCodec, String audioCodec) {
        super(videoCodec, audioCodec);
    }

    /**
     * Starts as libx264 with aac until findFormat overwrites both.
     */
    public Mp4Format() {
        this("libx264", "aac");
    }

    @Override
    public List<String> getVideoEncoders() {
        return new ArrayList<>(Arrays.asList(
                "mpeg4",
                "libx264"));
    }

    @Override
    public List<String> getAudioEncoders() {
        return new ArrayList<>(Arrays.asList(
                "aac",
                "libmp3lame"));
    }

    @Override
    public String getExtension() {
        return "mp4";
    }

    @Override
    public String getCodecName() {
        return "MP4";
    }
}
