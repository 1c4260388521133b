/*
 * Turns a MediaInfo's raw text details into typed video properties and carries them as a
 * Parcelable MediaItem. fromMediaInfo passes each text field through a setter that parses it,
 * storing 0 or an empty string when the text is missing or cannot be parsed. setResolution also
 * derives the width, height and orientation. Parcelling writes MediaItem's fields first and then
 * this class's fields in one fixed order, which the Parcel constructor mirrors.
 */
package com.calvoto.ffmpeg.audio;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvoto.videotomp3.helper.RingtoneHelper;
import com.storage.file.utils.FileUtils;

import java.io.File;

public class VideoItem extends MediaItem {

    private String videoCodec;

    private String audioCodec;

    private String resolutionText;

    /**
     * Set only by setResolution or when read from a Parcel.
     */
    private Orientation orientation;

    private int width;
    private int height;
    private float frameRate;
    private int videoBitrate;
    private int audioChannels;

    private int audioBitrate;

    private int rotation;

    private boolean hasAudio;
    private int sampleRate;

    /**
     * Returns null when info is null or not marked valid, so callers must check the result.
     */
    public static VideoItem fromMediaInfo(Context context,MediaInfo info) {
        if (info == null || !info.isValid()) {
            return null;
        }
        VideoItem item = new VideoItem();
        item.setPath(info.path);
        item.setTitle(RingtoneHelper.getTitle(context,info.path));
        item.setDuration(info.duration);
        item.setVideoBitrate(info.videoBitrate);
        item.setVideoCodec(info.videoCodec);
        item.setDuration(info.duration);
        item.setDurationText(info.durationText);
        item.setFrameRate(info.frameRate);
        item.setAudioBitrate(info.audioBitrate);
        item.setSampleRate(info.sampleRate);
        item.setAudioChannels(info.audioChannels);
        item.setAudioCodec(info.audioCodec);
        // The extension keeps everything after its first character when it is longer than one
        // character, e.g. ".mp4" becomes "mp4". An empty or one-character value passes through
        // unchanged.
        String extension = FileUtils.getExtension(info.path);
        item.setExtension(!TextUtils.isEmpty(extension) && extension.length() > 1 ? extension.substring(1) : extension);
        item.setRotation(info.rotation);
        item.setResolution(info.resolution);
        // File.length() gives 0 when the file does not exist.
        item.setSize(new File(info.path).length());
        item.setHasAudio(info.hasAudio());
        return item;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec == null || videoCodec.equalsIgnoreCase("null")?"":videoCodec;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec == null || audioCodec.equalsIgnoreCase("null")?"":audioCodec;
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT,
        SQUARE
    }

    /**
     * Reads in exactly the order writeToParcel writes, after MediaItem's fields. The orientation
     * is read as an ordinal, with -1 meaning null.
     */
    protected VideoItem(Parcel in) {
        super(in);
        int tmpOrientation = in.readInt();
        this.orientation = tmpOrientation == -1 ? null : Orientation.values()[tmpOrientation];
        this.audioCodec = in.readString();
        this.videoCodec = in.readString();
        this.resolutionText = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.frameRate = in.readFloat();
        this.videoBitrate = in.readInt();
        this.audioChannels = in.readInt();
        this.audioBitrate = in.readInt();
        this.rotation = in.readInt();
        this.hasAudio = in.readByte() != 0;
        this.sampleRate = in.readInt();
    }

    /**
     * The text and the parsed size are handled separately. The text "null" is stored as empty,
     * while any text that does not parse gives LANDSCAPE with width and height 0. For example,
     * "1280x720" gives LANDSCAPE, "720x1280" gives PORTRAIT and "640x640" gives SQUARE.
     */
    public void setResolution(String resolution) {
        this.resolutionText = (resolution == null || resolution.equalsIgnoreCase("null"))?"":resolution;
        Point resolutionDetails = parseResolution(resolution);
        if (resolutionDetails == null) {
            orientation = Orientation.LANDSCAPE;
            width = 0;
            height = 0;
        } else {
            if (resolutionDetails.x < resolutionDetails.y) {
                orientation = Orientation.PORTRAIT;
            } else if (resolutionDetails.x == resolutionDetails.y) {
                orientation = Orientation.SQUARE;
            } else {
                orientation = Orientation.LANDSCAPE;
            }
            width = resolutionDetails.x;
            height = resolutionDetails.y;
        }
    }

    private Point parseResolution(String resolution) {
        if (resolution == null) {
            resolution = "";
        }

        // Only the first space-separated token is parsed, and it is lower-cased so an upper-case X
        // also splits. For example, "1920x1080 [SAR 1:1]" gives 1920 and 1080.
        String toParseTokens = resolution.toLowerCase().split(" ")[0];
        if (toParseTokens != null) {
            String[] wh = toParseTokens.split("x");
            // Exactly two parts are needed, so "1920x1080x3" and "1920" return null, as do
            // non-numeric parts and zero or negative sizes.
            if (wh.length == 2) {
                try {
                    int w = Integer.parseInt(wh[0]);
                    int h = Integer.parseInt(wh[1]);
                    if (w > 0 && h > 0) {
                        return new Point(w, h);
                    }
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        }
        return null;
    }

    public void setFrameRate(String frameRate) {
        if (frameRate == null) {
            this.frameRate = 0;
        } else {
            try {
                // Only a lowercase "fps" suffix is removed, so "29.97 fps" becomes 29.97. Any
                // other text that then fails to parse stores 0.
                this.frameRate = Float.parseFloat(frameRate.replace("fps", "").trim());
            } catch (NumberFormatException nfe) {
                this.frameRate = 0;
            }
        }
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        if (videoBitrate == null) {
            this.videoBitrate = 0;
        } else {
            try {
                // The value is parsed as a double and truncated, so "1234.7 kb/s" stores 1234.
                this.videoBitrate = (int) Double.parseDouble(videoBitrate.replace("kb/s", "").trim());
            } catch (NumberFormatException nfe) {
                this.videoBitrate = 0;
            }
        }
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        if (audioBitrate == null) {
            this.audioBitrate = 0;
        } else {
            try {
                this.audioBitrate = (int) Double.parseDouble(audioBitrate.replace("kb/s", "").trim());
            } catch (NumberFormatException nfe) {
                this.audioBitrate = 0;
            }
        }
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        try {
            // A null or non-numeric value makes parseInt throw NumberFormatException, and the
            // catch stores 0.
            this.rotation = Integer.parseInt(rotation);
            // Wraps the angle, so 450 becomes 90 and -90 becomes -90 % 360 + 360 = 270.
            this.rotation = (this.rotation >= 0 ? this.rotation % 360 : (this.rotation % 360) + 360);
        } catch (NumberFormatException e) {
            this.rotation = 0;
        }
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setSampleRate(String sampleRate) {
        if (sampleRate == null) {
            this.sampleRate = 0;
        } else {
            try {
                // Only a lowercase "hz" suffix is stripped before parsing, so "44100 hz" gives
                // 44100. Text that still fails to parse stores 0.
                this.sampleRate = (int) Double.parseDouble(sampleRate.replace("hz", "").trim());
            } catch (NumberFormatException nfe) {
                this.sampleRate = 0;
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setAudioChannels(String audioChannels) {
        // Only the text "mono", in any case, gives 1. Null, "stereo" and every other value give 2.
        this.audioChannels = "mono".equalsIgnoreCase(audioChannels) ? 1 : 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The orientation goes in as its ordinal with -1 for null, and hasAudio goes in as a byte
        // of 1 or 0. The field order here must match the Parcel constructor.
        dest.writeInt(this.orientation == null ? -1 : this.orientation.ordinal());
        dest.writeString(this.audioCodec);
        dest.writeString(this.videoCodec);
        dest.writeString(this.resolutionText);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.frameRate);
        dest.writeInt(this.videoBitrate);
        dest.writeInt(this.audioChannels);
        dest.writeInt(this.audioBitrate);
        dest.writeInt(this.rotation);
        dest.writeByte(hasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sampleRate);
    }

    public VideoItem() {
    }

    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        public VideoItem createFromParcel(Parcel source) {
            return new VideoItem(source);
        }

        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
