/*
 * Deprecated holder exposing one advertising ID string through a read-only getter.
 */
package com.google.android.gms.ads.legacy;

@Deprecated
public final class LegacyAdIdHolder
{
	private String advertisingId;

	public final String getAdvertisingId()
	{
		return this.advertisingId;
	}
}
