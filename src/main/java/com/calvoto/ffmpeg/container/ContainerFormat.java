/*
 * Holds the video and audio codec names that a container format carries; subclasses supply the
 * encoder lists, and FormatRegistry overwrites both fields through the setters when it picks a
 * format.
 */
package com.calvoto.ffmpeg.container;

import com.calvoto.ffmpeg.codec.ExtendedCodec;

public abstract class ContainerFormat implements ExtendedCodec {
    private String videoCodec;
    private String audioCodec;

    ContainerFormat(String videoCodec, String audioCodec) {
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
    }

    public String getAudioCodec() {
        return this.audioCodec;
    }

    public void setVideoCodec(String value) {
        this.videoCodec = value;
    }

    public void setAudioCodec(String value) {
        this.audioCodec = value;
    }
}
