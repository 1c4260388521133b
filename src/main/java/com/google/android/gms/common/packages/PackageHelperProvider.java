/*
 * Lazily creates one PackageHelper for the whole process and hands it out from then on. The first
 * caller's context decides which context it wraps; contexts passed later are ignored.
 */
package com.google.android.gms.common.packages;

import android.content.Context;

public class PackageHelperProvider
{
	private static PackageHelperProvider instance = new PackageHelperProvider();
	private PackageHelper helper = null;

	private final synchronized PackageHelper getOrCreateHelper(Context context)
	{
		if (helper == null) {
			// Prefers the application context; it falls back to the given context when that is
			// null.
			Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			helper = new PackageHelper(ctx);
		}

		return this.helper;
	}

	public static PackageHelper getPackageHelper(Context context)
	{
		return instance.getOrCreateHelper(context);
	}
}
