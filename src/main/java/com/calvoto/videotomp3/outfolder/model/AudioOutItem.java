/*
 * Parcelable list entry for audio output. It adds a title, a second path, a second MIME type and a
 * checked flag after OutItem's fields. writeToParcel and the Parcel constructor must stay in the
 * same order, with the superclass part first.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioOutItem extends OutItem {
    /**
     * The typed newItems/newItem helpers just back the raw createFromParcel and newArray overrides
     * that Parcel code calls.
     */
    public static final Parcelable.Creator<AudioOutItem> CREATOR = new Parcelable.Creator() {
        public AudioOutItem[] newItems(int i) {
            return new AudioOutItem[i];
        }

        public AudioOutItem newItem(Parcel parcel) {
            return new AudioOutItem(parcel);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return newItem(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newItems(i);
        }
    };
    public boolean checked = false;
    public String mimeType2;
    public String path3;
    public String title;

    public AudioOutItem() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.title);
        parcel.writeString(this.path3);
        parcel.writeString(this.mimeType2);
        // The boolean travels as one byte, 1 or 0. The reader treats any nonzero byte as true.
        parcel.writeByte(this.checked ? (byte) 1 : (byte) 0);
    }

    protected AudioOutItem(Parcel parcel) {
        // super(parcel) must run first so that OutItem's seven fields are consumed before this
        // class reads its own four.
        super(parcel);
        this.title = parcel.readString();
        this.path3 = parcel.readString();
        this.mimeType2 = parcel.readString();
        boolean isChecked = false;
        if (parcel.readByte() != 0) {
            isChecked = true;
        }
        this.checked = isChecked;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
