/*
 * Binder base that cannot serve anything: asBinder and onTransact both throw NoSuchMethodError. So
 * it neither hands out a binder nor handles incoming transactions.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class AdvertisingIdStub extends Binder implements IInterface {
	private static ServiceCallbackMarker callback;

	@Override
	public IBinder asBinder() {
		// Not supported.
		throw new NoSuchMethodError();
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		// Not supported.
		throw new NoSuchMethodError();
	}
}
