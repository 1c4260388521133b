/*
 * A base record for a file in the output folder, holding its path, name, size, duration,
 * last-modified time and MIME type, and able to travel as a Parcel. Subclasses extend
 * writeToParcel and the Parcel constructor by calling the parent first and then appending their
 * own fields, so these six fields always lead the stream. A subclass's copy calls createCopyOf to
 * get an instance of its own class with the base fields filled in, then sets its extra fields.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OutFile implements Parcelable {

    public long lastModified;
    public String filePath;
    public String name;
    public long size;
    public long duration;
    public String fileMimeType;

    public OutFile() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.filePath);
        dest.writeLong(this.lastModified);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeLong(this.duration);
        dest.writeString(this.fileMimeType);
    }

    /**
     * cls must have an accessible no-argument constructor. If it doesn't, the reflection exception
     * is rethrown unchecked as a RuntimeException.
     */
    protected OutFile createCopyOf(Class cls) {
        OutFile outFile;
        try {
            outFile = (OutFile) cls.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
        outFile.duration = duration;
        outFile.lastModified = lastModified;
        outFile.filePath = filePath;
        outFile.fileMimeType = fileMimeType;
        outFile.name = name;
        outFile.size = size;

        return outFile;
    }

    public OutFile copy() {
        return null;
    }

    /**
     * The read order must match writeToParcel exactly: filePath, lastModified, name, size,
     * duration, fileMimeType.
     */
    protected OutFile(Parcel in) {
        this.filePath = in.readString();
        this.lastModified = in.readLong();
        this.name = in.readString();
        this.size = in.readLong();
        this.duration = in.readLong();
        this.fileMimeType = in.readString();
    }

    /**
     * Builds a plain OutFile. A Parcel written by a subclass needs that subclass's CREATOR to read
     * the extra fields that follow.
     */
    public static final Parcelable.Creator<OutFile> CREATOR = new Parcelable.Creator<OutFile>() {
        @Override
        public OutFile[] newArray(int size) {
            return new OutFile[size];
        }

        @Override
        public OutFile createFromParcel(Parcel source) {
            return new OutFile(source);
        }
    };
}
