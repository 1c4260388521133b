/*
 * Rebuilds an LpT9 from a parcel written by LpT9.writeToParcel. createFromParcel reads where the
 * object ends, then loops over field headers until it reaches that position. Field 1 becomes the
 * flag, fields 2 and 3 become binders, and any other id is skipped. After an end check, it calls
 * the LpT9 constructor, which parses the listener binder.
 */
package com.google.android.gms.ads.formats;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class final_ implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new LpT9[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // These defaults stand for fields missing from the parcel: false for the flag and null for
        // both binders.
        boolean enabled = false;
        int end = SafeParcelReader.ԁ(parcel);
        IBinder listener = null;
        IBinder binder = null;
        while(parcel.dataPosition() < end) {
            // Each header holds a field id and a size; the size lets unknown fields be skipped
            // without breaking later reads.
            int header = SafeParcelReader.ຜ(parcel);
            // Dispatch on the field id encoded in the header; unknown fields are skipped.
            switch(SafeParcelReader.ຜ(header)) {
                case 1: {
                    enabled = SafeParcelReader.ڈ(parcel, header);
                    break;
                }
                case 2: {
                    listener = SafeParcelReader.ݻ(parcel, header);
                    break;
                }
                case 3: {
                    binder = SafeParcelReader.ݻ(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.ԁ(parcel, header);
                    break;
                }
            }
        }

        SafeParcelReader.ཛ(parcel, end);
        return new LpT9(enabled, listener, binder);
    }
}
