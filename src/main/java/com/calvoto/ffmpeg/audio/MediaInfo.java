/*
 * Plain holder for a media file's details, mostly kept as raw text (duration, bitrates, codecs,
 * resolution, rotation), with flags for validity and audio presence. VideoItem.fromMediaInfo reads
 * it and parses the text into typed fields.
 */
package com.calvoto.ffmpeg.audio;

public class MediaInfo {

    public String path;
    public String durationText;
    public long duration;
    public String videoBitrate;
    public String audioBitrate;
    public boolean hasAudio;
    public String videoCodec;
    public String audioCodec;
    public String sampleRate;
    public String audioChannels;
    public String resolution;
    public String rotation;
    public String frameRate;
    public boolean valid;

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean isValid() {
        return valid;
    }

    public MediaInfo(String path) {
        this.path = path;
    }

}
