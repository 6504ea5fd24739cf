package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ResultCallback: receives a PendingResult on the main looper. */
public interface ResultCallback<R> {
	void onResult(R result);
}
