package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient,
 * with the activity that resolves a failure when there is one.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int DEVELOPER_ERROR = 10;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	/** Starts the resolving activity; its result comes back to the activity's onActivityResult */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Without a resolution this stub throws, unlike Play services, which then does nothing.
		activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
