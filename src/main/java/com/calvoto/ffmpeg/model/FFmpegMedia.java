/*
 * Abstract base for probed media files, holding title, duration, size, path, extension and MIME
 * type, and writing them to a Parcel. Subclasses write these fields first through
 * super.writeToParcel and read them first through super(parcel), then append their own.
 */
package com.calvoto.ffmpeg.model;

import android.os.Parcel;
import android.os.Parcelable;

abstract public class FFmpegMedia implements Parcelable {

    private String title;
    private long duration;
    private long fileSize;
    private String path;
    private String extension;
    private String mimeType;


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order here must match the Parcel constructor exactly, since fields are read back
        // by position.
        parcel.writeString(title);
        parcel.writeLong(duration);
        parcel.writeLong(fileSize);
        parcel.writeString(path);
        parcel.writeString(extension);
        parcel.writeString(mimeType);
    }

    public FFmpegMedia() {

    }

    protected FFmpegMedia(Parcel parcel) {
        title = parcel.readString();
        duration = parcel.readLong();
        fileSize = parcel.readLong();
        path = parcel.readString();
        extension = parcel.readString();
        mimeType = parcel.readString();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtension(String extension) {
        // Both null and the literal text "null" are stored as an empty string.
        if (extension == null || extension.equalsIgnoreCase("null"))
            extension = "";
        this.extension = extension;
    }

    public String getPath() {
        return path;
    }

    public void setFileSize(long size) {
        this.fileSize = size;
    }

    public void setMimeType(String mimeType) {
        if (mimeType == null || mimeType.equalsIgnoreCase("null"))
            mimeType = "";
        this.mimeType = mimeType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }


}
