/*
 * Carries an enabled flag, an optional listener and a raw binder between processes as a safe
 * parcelable. The constructor turns the listener binder into a dnp through dno.ຜ. The third binder
 * stays raw, and each ڈ() call converts it to al through ak.ຜ. writeToParcel uses field ids 1 to
 * 3, which final_ reads back by the same numbers, so the two classes must change together.
 */
package com.google.android.gms.ads.formats;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.ak;
import com.google.android.gms.internal.ads.al;
import com.google.android.gms.internal.ads.dno;
import com.google.android.gms.internal.ads.dnp;

public final class LpT9 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable {
    public static final Parcelable.Creator<LpT9> CREATOR = new final_();
    private final IBinder ڈ;
    private final boolean ຜ;
    private final dnp ԁ;

    LpT9(boolean enabled, IBinder listener, IBinder binder) {
        super();
        this.ຜ = enabled;
        dnp parsedListener = null;
        // A null listener binder leaves the field null instead of being passed to dno.ຜ.
        if(listener == null) {
        }
        else {
            parsedListener = dno.ຜ(listener);
        }

        this.ԁ = parsedListener;
        this.ڈ = binder;
    }

    public final boolean ຜ() {
        return this.ຜ;
    }

    public final dnp ԁ() {
        return this.ԁ;
    }

    public final al ڈ() {
        return ak.ຜ(this.ڈ);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.ຜ(parcel);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.ຜ(parcel, 1, this.ຜ());
        IBinder listenerBinder = null;
        dnp listener = this.ԁ;
        // A null listener is written as a null binder, which final_ reads back as null.
        if(listener == null) {
        }
        else {
            listenerBinder = listener.asBinder();
        }

        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.ຜ(parcel, 2, listenerBinder, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.ຜ(parcel, 3, this.ڈ, false);
        // Closes the object header begun at the start of this method, using the saved position.
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.ຜ(parcel, headerPosition);
    }
}
