/*
 * Base for Binder client proxies: it holds the remote binder and its interface descriptor.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
	private final IBinder remote;
	private final String descriptor;

	protected RemoteProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	/**
	 * Each request starts with the descriptor token, so the receiving side can check which
	 * interface it is for.
	 */
	protected final Parcel obtainRequestParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(this.descriptor);
		return parcel;
	}

	/**
	 * readException rethrows any exception the remote side wrote into the reply. The request is
	 * recycled in every case. The reply is recycled on a RuntimeException; otherwise it is
	 * returned, and the caller must recycle it.
	 */
	protected final Parcel transactAndRead(int code, Parcel parcel) throws RemoteException {
		Parcel reply = Parcel.obtain();

		try {
			remote.transact(code, parcel, reply, 0);
			reply.readException();
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			parcel.recycle();
		}

		return reply;
	}
}
