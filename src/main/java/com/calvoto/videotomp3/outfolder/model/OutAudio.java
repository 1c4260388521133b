/*
 * Holds the metadata of an audio output file. It adds a MIME type and a codec to the base file
 * fields, and it can travel between components as a Parcel or be duplicated with copy.
 * writeToParcel and the Parcel constructor must use the same order: the parent's fields first,
 * then mimeType, then codec.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OutAudio extends OutFile {


    public String mimeType;
    public String codec;

    public OutAudio() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mimeType);
        dest.writeString(this.codec);
    }

    @Override
    public OutAudio copy() {
        // createCopyOf builds a fresh instance of the runtime class and fills in the shared base
        // fields. Only the two audio fields are set here.
        OutAudio audio = (OutAudio) super.createCopyOf(getClass());
        audio.codec = codec;
        audio.mimeType = mimeType;
        return audio;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OutAudio> CREATOR = new Parcelable.Creator<OutAudio>() {
        @Override
        public OutAudio[] newArray(int size) {
            return new OutAudio[size];
        }

        @Override
        public OutAudio createFromParcel(Parcel source) {
            return new OutAudio(source);
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Changing one side without the other shifts
     * every later field.
     */
    protected OutAudio(Parcel in) {
        super(in);
        this.mimeType = in.readString();
        this.codec = in.readString();
    }
}
