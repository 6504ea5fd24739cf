package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' availability check: the services are always available here. */
public final class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Google Play services checks the installed APK instead.
		return ConnectionResult.SUCCESS;
	}
}
