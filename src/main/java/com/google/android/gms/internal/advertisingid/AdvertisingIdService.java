/*
 * Declares three advertising ID operations, each of which may throw RemoteException.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
	boolean isLimitAdTrackingEnabled() throws RemoteException;

	String getId() throws RemoteException;

	boolean setAdTrackingOptOut(boolean value) throws RemoteException;
}
