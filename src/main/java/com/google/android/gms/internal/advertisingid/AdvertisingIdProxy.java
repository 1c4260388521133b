/*
 * Client-side proxy for the advertising ID service. Each call writes the interface token, sends
 * its own transaction code through RemoteProxy, and reads the reply. The codes are 1 for getId, 2
 * for setAdTrackingOptOut and 6 for isLimitAdTrackingEnabled. Booleans cross as ints through
 * ParcelUtils.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxy implements AdvertisingIdService {
	AdvertisingIdProxy(IBinder remote) {
		super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
	}

	@Override
	public final boolean isLimitAdTrackingEnabled() throws RemoteException {
		Parcel reply = transactAndRead(6, obtainRequestParcel());
		boolean r = ParcelUtils.readBoolean(reply);
		// transactAndRead has already recycled the request, and the caller owns the reply, so it
		// is recycled here after reading.
		reply.recycle();
		return r;
	}

	@Override
	public final String getId() throws RemoteException {
		Parcel reply = transactAndRead(1, obtainRequestParcel());
		String s = reply.readString();
		reply.recycle();
		return s;
	}

	@Override
	public final boolean setAdTrackingOptOut(boolean flag) throws RemoteException {
		Parcel parcel = obtainRequestParcel();
		// The flag follows the interface token as the int 1 or 0.
		ParcelUtils.writeBoolean(parcel, flag);
		Parcel reply = transactAndRead(2, parcel);
		boolean r = ParcelUtils.readBoolean(reply);
		reply.recycle();
		return r;
	}
}
