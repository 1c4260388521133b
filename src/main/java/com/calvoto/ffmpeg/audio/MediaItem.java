/*
 * Base class for parcelable media entries, holding a title, path, extension, duration text,
 * duration and size that are set through setters. It writes its six fields to a Parcel in a fixed
 * order, and subclasses call super first on both write and read so that their own fields follow.
 * Being abstract, it has no CREATOR of its own, so a subclass such as VideoItem supplies one.
 */
package com.calvoto.ffmpeg.audio;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MediaItem implements Parcelable {

    private String title;
    private long duration;
    private long size;
    private String path;
    private String extension;
    private String durationText;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public void setExtension(String extension) {
        // The literal text "null", in any case, is stored as an empty string, the same as a null
        // value; path and title are stored as given.
        this.extension = extension == null || extension.equalsIgnoreCase("null")?"":extension;
    }

    public void setDurationText(String durationText) {
        // Handled like the extension: null or the text "null" becomes an empty string.
        this.durationText = durationText == null || durationText.equalsIgnoreCase("null")?"":durationText;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public MediaItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeLong(this.duration);
        dest.writeLong(this.size);
        dest.writeString(this.path);
        dest.writeString(this.extension);
        dest.writeString(this.durationText);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them.
     */
    protected MediaItem(Parcel in) {
        this.title = in.readString();
        this.duration = in.readLong();
        this.size = in.readLong();
        this.path = in.readString();
        this.extension = in.readString();
        this.durationText = in.readString();
    }

}
