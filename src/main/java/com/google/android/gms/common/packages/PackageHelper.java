/*
 * Wraps Context and PackageManager queries for the app: it fetches package and application info
 * and checks permissions. It also reports whether the app on the other side of the current Binder
 * call is an instant app.
 */
package com.google.android.gms.common.packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper
{
	private final Context context;

	public PackageHelper(Context context)
	{
		this.context = context;
	}

	public ApplicationInfo getApplicationInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException
	{
		return context.getPackageManager().getApplicationInfo(pkgName, flags);
	}

	public PackageInfo getPackageInfo(String pkgName, int flags) throws PackageManager.NameNotFoundException
	{
		return context.getPackageManager().getPackageInfo(pkgName, flags);
	}

	/**
	 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the current Binder caller
	 * or for this process.
	 */
	public int checkCallingOrSelfPermission(String permission)
	{
		return context.checkCallingOrSelfPermission(permission);
	}

	public int checkPackagePermission(String permission, String pkgName)
	{
		return context.getPackageManager().checkPermission(permission, pkgName);
	}

	/**
	 * When the calling uid is this process's own uid, whether from a call within the app or
	 * outside any Binder call, the cached InstantAppChecker answers. For other callers it returns
	 * false before Android O. From O on, it maps the uid to a package name and asks
	 * PackageManager, returning false when the uid has no name.
	 */
	public boolean isCallerInstantApp()
	{
		if (Binder.getCallingUid() == android.os.Process.myUid()) {
			return InstantAppChecker.isInstantApp(context);
		}

		if (PlatformVersion.isAtLeastO()) {
			String packageName = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
			if (packageName != null) {
				return context.getPackageManager().isInstantApp(packageName);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
