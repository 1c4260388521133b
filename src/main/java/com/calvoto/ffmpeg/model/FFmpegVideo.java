/*
 * Builds a video description from a probe result, turning its text fields into numbers plus a
 * width, height and orientation, and carries it through a Parcel after the base media fields.
 * fromVideoInfo is the main entry: it passes each probe value through a setter that turns null or
 * malformed text into 0 or an empty string. Orientation, width and height are all derived together
 * in setResolution, so they stay consistent with the resolution text.
 */
package com.calvoto.ffmpeg.model;

import media.MediaTitleResolver;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import probe.VideoScanResult;

import fileutils.FileExtensions;

import java.io.File;
import java.util.Locale;

public class FFmpegVideo extends FFmpegMedia {

    public enum VideoOrientation {
        LANDSCAPE, PORTRAIT, SQUARE
    }

    /**
     * Null until setResolution runs, or when a Parcel restores it as null.
     */
    private VideoOrientation orientation;
    private int width, height, bitrate, sampleRate, audioBitrate, channelCount, rotation;
    private String resolution, codec, audioCodec;
    private float fps;
    private boolean hasAudio;


    public FFmpegVideo() {
    }

    // ===== Parsing =====
    private Point parseResolution(String resolution) {
        if (resolution == null) resolution = "";
        resolution = resolution.toLowerCase(Locale.ROOT);
        // Only the first space-separated token is used, so "1920x1080 [SAR 1:1]" gives Point(1920,
        // 1080).
        String dimension = resolution.split(" ")[0];
        if (dimension != null) {
            String[] parts = dimension.split("x");
            if (parts.length == 2) {
                try {
                    int maxWidth = Integer.parseInt(parts[0]);
                    int maxHeight = Integer.parseInt(parts[1]);
                    // Zero, negative or non-numeric sides, or a token that does not split into
                    // exactly two parts on "x", give null.
                    if (maxWidth > 0 && maxHeight > 0)
                        return new Point(maxWidth, maxHeight);

                } catch (NumberFormatException ignore) {
                }
            }
        }
        return null;
    }

    public static FFmpegVideo fromVideoInfo(Context context, VideoScanResult videoInfo) {
        if (videoInfo == null) return null;
        FFmpegVideo video;
        video = new FFmpegVideo();
        video.setPath(videoInfo.path);
        // The title comes from MediaTitleResolver for the file path, not from the probe result.
        video.setTitle(MediaTitleResolver.resolveTitle(context, videoInfo.path));
        video.setDuration(videoInfo.duration);
        video.setBitrate(videoInfo.bitrate);
        video.setAudioCodec(videoInfo.audioCodec);
        video.setDuration(videoInfo.duration);
        video.setMimeType(videoInfo.mimeType);
        video.setFps(videoInfo.fps);
        video.setAudioBitrate(videoInfo.audioBitrate);
        video.setSampleRate(videoInfo.sampleRate);
        video.setChannelCount(videoInfo.channelCount);
        video.setCodec(videoInfo.codec);
        String ext = FileExtensions.getExtension(videoInfo.path);
        // The first character of the extension is dropped, so ".mp4" becomes "mp4";
        // single-character text is kept as is, and a null extension ends up empty through
        // setExtension.
        video.setExtension(TextUtils.isEmpty(ext) || ext.length() <= 1 ? ext : ext.substring(1));
        video.setRotation(videoInfo.rotation);
        video.setResolution(videoInfo.resolution);
        // Size is read from the file on disk; File.length gives 0 when the file does not exist.
        video.setFileSize(new File(videoInfo.path).length());
        video.setHasAudio(videoInfo.hasAudio());
        return video;
    }

    public static final Creator<FFmpegVideo> CREATOR = new Creator<FFmpegVideo>() {
        @Override
        public FFmpegVideo createFromParcel(Parcel parcel) {
            return new FFmpegVideo(parcel);
        }

        @Override
        public FFmpegVideo[] newArray(int i) {
            return new FFmpegVideo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Orientation is sent as its ordinal or -1 for null; the field order here must mirror the
        // Parcel constructor.
        parcel.writeInt(orientation == null ? -1 : orientation.ordinal());
        parcel.writeString(codec);
        parcel.writeString(audioCodec);
        parcel.writeString(resolution);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeFloat(fps);
        parcel.writeInt(bitrate);
        parcel.writeInt(channelCount);
        parcel.writeInt(audioBitrate);
        parcel.writeInt(rotation);
        parcel.writeByte(hasAudio ? (byte) 1 : (byte) 0);
        parcel.writeInt(sampleRate);
    }

    public String getCodec() {
        return codec;
    }

    public void setSampleRate(String sampleRateText) {
        if (sampleRateText == null) {
            this.sampleRate = 0;
            return;
        }
        try {
            // Only lowercase "hz" is removed and a fractional value is truncated, so "44100 hz"
            // gives 44100, while "44.1 khz" leaves "44.1 k", fails to parse and gives 0.
            sampleRateText = sampleRateText.replace("hz", "").trim();
            this.sampleRate = (int) Double.parseDouble(sampleRateText);
        } catch (NumberFormatException e) {
            this.sampleRate = 0;
        }
    }

    public void setChannelCount(int channel) {
        this.channelCount = channel;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setFps(String text) {
        if (text == null) {
            fps = 0.0F;
            return;
        }
        try {
            // "29.97 fps" parses to 29.97; text that is still not a number after removing "fps"
            // sets 0.
            text = text.replace("fps", "").trim();
            fps = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            fps = 0.0F;
        }
    }

    public void setCodec(String codec) {
        if (codec == null || codec.equalsIgnoreCase("null"))
            codec = "";
        this.codec = codec;
    }

    public void setAudioCodec(String codec) {
        if (codec == null || codec.equalsIgnoreCase("null"))
            codec = "";
        this.audioCodec = codec;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setBitrate(String text) {
        if (text == null) {
            bitrate = 0;
            return;
        }
        try {
            // The unit is stripped and the value cast to int, so "1500.7 kb/s" gives 1500.
            text = text.replace("kb/s", "").trim();
            bitrate = (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            bitrate = 0;
        }
    }

    public void setResolution(String resolution) {
        if (resolution == null || resolution.equalsIgnoreCase("null"))
            resolution = "";
        this.resolution = resolution;
        Point wh = parseResolution(resolution);
        if (wh == null) {
            // Unparseable text falls back to landscape with a 0 by 0 size.
            orientation = VideoOrientation.LANDSCAPE;
            width = 0;
            height = 0;
        } else {
            int w = wh.x;
            int h = wh.y;
            // 720x1280 is portrait, 1080x1080 square and 1920x1080 landscape.
            orientation = w < h ? VideoOrientation.PORTRAIT
                    : (w == h ? VideoOrientation.SQUARE : VideoOrientation.LANDSCAPE);
            width = w;
            height = h;
        }
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public int getWidth() {
        return width;
    }

    public void setAudioBitrate(String text) {
        if (text == null) {
            audioBitrate = 0;
            return;
        }
        try {
            text = text.replace("kb/s", "").trim();
            audioBitrate = (int) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            audioBitrate = 0;
        }
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(String text) {
        try {
            // Null or non-integer text throws NumberFormatException and sets 0.
            rotation = Integer.parseInt(text);
            // Negative angles are shifted up by a full turn and large ones wrapped, so -90 becomes
            // 270 and 450 becomes 90.
            rotation = (rotation >= 0) ? (rotation % 360) : (rotation % 360 + 360);
        } catch (NumberFormatException e) {
            rotation = 0;
        }
    }

    protected FFmpegVideo(Parcel parcel) {
        super(parcel);
        int tmpOrientation = parcel.readInt();
        // -1 restores a null orientation; other values index VideoOrientation.values().
        orientation = tmpOrientation == -1 ? null : VideoOrientation.values()[tmpOrientation];
        codec = parcel.readString();
        audioCodec = parcel.readString();
        resolution = parcel.readString();
        width = parcel.readInt();
        height = parcel.readInt();
        fps = parcel.readFloat();
        bitrate = parcel.readInt();
        channelCount = parcel.readInt();
        audioBitrate = parcel.readInt();
        rotation = parcel.readInt();
        // hasAudio travels as a single byte, 1 for true.
        hasAudio = parcel.readByte() != 0;
        sampleRate = parcel.readInt();
    }
}
