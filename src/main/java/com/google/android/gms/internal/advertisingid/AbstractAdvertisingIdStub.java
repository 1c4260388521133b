/*
 * Turns a Binder into an AdvertisingIdService. A null binder gives null. A same-process object
 * that already implements the interface is returned directly. Anything else is wrapped in an
 * AdvertisingIdProxy that sends transactions.
 */
package com.google.android.gms.internal.advertisingid;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AbstractAdvertisingIdStub extends AdvertisingIdStub implements AdvertisingIdService {
	public static AdvertisingIdService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		} else {
			IInterface interfaceIfAvailable = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
			if (interfaceIfAvailable instanceof AdvertisingIdService) {
				return (AdvertisingIdService) interfaceIfAvailable;
			} else {
				return new AdvertisingIdProxy(binder);
			}
		}
	}
}
