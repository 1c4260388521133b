/*
 * Parcelable list entry for video output. It appends a title, a second path and a selected flag
 * after OutItem's fields, and is rebuilt through CREATOR in the same order it was written.
 */
package com.calvoto.videotomp3.outfolder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoOutItem extends OutItem {
    /**
     * Parcel machinery calls the raw overrides, which just forward to the typed helpers newItem
     * and newItems.
     */
    public static final Parcelable.Creator<VideoOutItem> CREATOR = new Parcelable.Creator() {
        public VideoOutItem[] newItems(int i) {
            return new VideoOutItem[i];
        }

        public VideoOutItem newItem(Parcel parcel) {
            return new VideoOutItem(parcel);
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
    public String path2;
    public boolean selected = false;
    public String title;

    public VideoOutItem() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.title);
        parcel.writeString(this.path2);
        // The selected flag is stored as one byte, because Parcel is written here without a
        // boolean writer. The reader maps any nonzero byte back to true.
        parcel.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected VideoOutItem(Parcel parcel) {
        // The superclass fields are read first, which matches the order writeToParcel uses.
        super(parcel);
        this.title = parcel.readString();
        this.path2 = parcel.readString();
        boolean isSelected = false;
        if (parcel.readByte() != 0) {
            isSelected = true;
        }
        this.selected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
