/*
 * Encodes booleans in a Parcel as ints. Writing true gives 1 and false gives 0; reading treats any
 * nonzero int, for example 5, as true.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.Parcel;

public class ParcelUtils {
	private static final ClassLoader classLoader = ParcelUtils.class.getClassLoader();

	private ParcelUtils() {
	}

	public static void writeBoolean(Parcel parcel, boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	public static boolean readBoolean(Parcel parcel) {
		return parcel.readInt() != 0;
	}
}
