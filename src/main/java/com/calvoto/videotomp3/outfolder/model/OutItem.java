/*
 * Base Parcelable holding the file facts shared by audio and video output items: name, size, path,
 * dates, duration, MIME type and extension. Subclasses extend both writeToParcel and the Parcel
 * constructor.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subclasses append their own fields after these seven, so changing this order breaks them too.
 */
public class OutItem implements Parcelable {
    public long dateModified;
    public long duration;
    public String extension;
    public String mimeType;
    public String name;
    public String path;
    public long size;

    @Override
    public int describeContents() {
        return 0;
    }

    public OutItem() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order differs from the field declaration order. The Parcel constructor below
        // must read the values in exactly this sequence, because Parcel values carry no names.
        parcel.writeString(this.name);
        parcel.writeLong(this.size);
        parcel.writeString(this.path);
        parcel.writeLong(this.dateModified);
        parcel.writeLong(this.duration);
        parcel.writeString(this.mimeType);
        parcel.writeString(this.extension);
    }

    protected OutItem(Parcel parcel) {
        // Mirrors writeToParcel step by step. A mismatch would shift every later value, including
        // those of subclasses.
        this.name = parcel.readString();
        this.size = parcel.readLong();
        this.path = parcel.readString();
        this.dateModified = parcel.readLong();
        this.duration = parcel.readLong();
        this.mimeType = parcel.readString();
        this.extension = parcel.readString();
    }
}
