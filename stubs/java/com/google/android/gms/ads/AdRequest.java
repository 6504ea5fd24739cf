package com.google.android.gms.ads;

// Plain stand-in for Google Mobile Ads' AdRequest: a request carries nothing here.

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
