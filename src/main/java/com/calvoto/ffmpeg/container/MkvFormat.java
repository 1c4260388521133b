/*
 * Describes the mkv container: the video and audio encoder names findFormat matches against, the
 * file extension and a display name. Each encoder getter builds a new list on every call.
 */
package com.calvoto.ffmpeg.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MkvFormat extends ContainerFormat {
    public MkvFormat(String videoCodec, String audioCodec) {
        super(videoCodec, audioCodec);
    }

    /**
     * Starts as libx264 with aac until findFormat overwrites both.
     */
    public MkvFormat() {
        this("libx264", "aac");
    }

    @Override
    public List<String> getVideoEncoders() {
        return new ArrayList<>(Arrays.asList(
                "mpeg4",
                "libx264",
                "libvpx",
                "libvpx-vp9"));
    }

    @Override
    public List<String> getAudioEncoders() {
        return new ArrayList<>(Arrays.asList(
                "aac",
                "libmp3lame",
                "libvorbis"));
    }

    @Override
    public String getExtension() {
        return "mkv";
    }
    
    @Override
    public String getCodecName() {
        return "MKV";
    }
}
