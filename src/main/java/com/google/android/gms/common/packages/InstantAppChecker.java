/*
 * Decides whether the app is an instant app, under a class-wide lock, and caches one answer per
 * application context. On Android O and later it asks PackageManager; on older versions it checks
 * whether the instant apps runtime class can be loaded.
 */
package com.google.android.gms.common.packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppChecker
{
	private static Context cachedContext;
	private static Boolean cachedResult;

	public static synchronized boolean isInstantApp(Context context)
	{
		Context applicationContext = context.getApplicationContext();
		// A cache hit needs the very same application context object, compared by identity.
		if (cachedContext != null && cachedResult != null && cachedContext == applicationContext) {
			return cachedResult;
		}

		// Cleared first, so a lookup that throws leaves no stale result that the hit check could
		// accept.
		cachedResult = null;
		if (PlatformVersion.isAtLeastO()) {
			cachedResult = applicationContext.getPackageManager().isInstantApp();
		} else {
			try {
				context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
				cachedResult = true;
			} catch (ClassNotFoundException e) {
				cachedResult = false;
			}
		}

		cachedContext = applicationContext;
		return cachedResult;
	}
}
