/*
 * The video counterpart of the audio record. It adds a MIME type, codec and resolution to the base
 * file fields, with Parcel support and a copy method. The three extra strings are written after
 * the parent's fields and read back in the same order, so both methods must change together.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OutVideo extends OutFile {

    public String mimeType;
    public String codec;
    public String resolution;

    public OutVideo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mimeType);
        dest.writeString(this.codec);
        dest.writeString(this.resolution);
    }

    @Override
    public OutVideo copy() {
        // The base fields come from createCopyOf on the runtime class. Only codec, mimeType and
        // resolution are assigned here.
        OutVideo video = (OutVideo) super.createCopyOf(getClass());
        video.codec = codec;
        video.mimeType = mimeType;
        video.resolution = resolution;
        return video;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OutVideo> CREATOR = new Parcelable.Creator<OutVideo>() {
        @Override
        public OutVideo[] newArray(int size) {
            return new OutVideo[size];
        }

        @Override
        public OutVideo createFromParcel(Parcel source) {
            return new OutVideo(source);
        }
    };

    /**
     * super(in) consumes the base fields first. The next three reads must follow writeToParcel's
     * order: mimeType, codec, resolution.
     */
    protected OutVideo(Parcel in) {
        super(in);
        this.mimeType = in.readString();
        this.codec = in.readString();
        this.resolution = in.readString();
    }
}
