/*
 * Wraps Context service binding in one lazily created, process-wide instance. A bind is refused
 * when the intent names a component whose package is stopped; otherwise it goes straight to
 * Context.bindService. Unbinding passes straight through with no bookkeeping, so the tracker keeps
 * no per-connection state between calls.
 */
package com.google.android.gms.common.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.util.ClientLibraryUtils;

import java.util.Collections;
import java.util.List;

public class ConnectionTracker {
	private static final Object instanceLock = new Object();
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly constructed tracker.
	 */
	private static volatile ConnectionTracker instance;
	private static boolean initialized = false;
	private final List<String> serviceNames = Collections.emptyList();
	private final List<String> ignoredNames = Collections.emptyList();
	private final List<String> whitelist = Collections.emptyList();
	private final List<String> blacklist = Collections.emptyList();

	public static ConnectionTracker getInstance() {
		// The unlocked check skips the lock once the instance exists; the second check, under the
		// lock, stops two racing threads from each creating one.
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new ConnectionTracker();
				}
			}
		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a tracker.
	 */
	private ConnectionTracker() {
	}

	/**
	 * Returns false without binding when the intent names a component whose package is stopped.
	 * Otherwise it returns whatever Context.bindService reports.
	 */
	public final boolean bindServiceInternal(Context context, String caller, Intent serviceIntent, ServiceConnection connection, int flags) {
		ComponentName service = serviceIntent.getComponent();
		// An implicit intent has no component, so it skips the stopped-package check.
		if (service == null ? false : ClientLibraryUtils.isPackageStopped(context, service.getPackageName())) {
			Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
			return false;
		}

		return context.bindService(serviceIntent, connection, flags);
	}

	public boolean bindService(Context context, Intent serviceIntent, ServiceConnection connection, int flags) {
		return this.bindServiceInternal(context, context.getClass().getName(), serviceIntent, connection, flags);
	}

	public void unbindService(Context context, ServiceConnection connection) {
		context.unbindService(connection);
	}
}
