package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Status: a call's status code, 0 (ConnectionResult.SUCCESS) on success. */
public class Status {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		// Play services counts negative codes successful too.
		return mStatusCode == 0;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
