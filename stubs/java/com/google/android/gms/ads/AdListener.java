package com.google.android.gms.ads;

// Plain stand-in for Google Mobile Ads' AdListener: an interstitial's events, empty by default.

public class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
