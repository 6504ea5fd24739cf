package com.google.android.gms.ads;

// Plain stand-in for Google Mobile Ads' InterstitialAd: the ad is a plain dialog on the context
// that shows the word "Ad" and a "Close" button. A load succeeds on the main looper when an ad
// unit id is set and fails otherwise; showing opens the ad and uses up the load; closing the
// dialog is the close event.

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private Context mContext;
	private String mAdUnitId = null;
	private AdListener mListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// An unset ad unit id fails the load with code 1 here, unlike Google Mobile Ads,
				// whose loadAd throws IllegalStateException.
				mLoaded = mAdUnitId != null && mAdUnitId.length() > 0;
				if (mLoaded)
					mListener.onAdLoaded();
				else
					mListener.onAdFailedToLoad(1); // invalid request
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded)
			return;
		mLoaded = false;
		AlertDialog dialog = new AlertDialog.Builder(mContext).setMessage("Ad")
				.setPositiveButton("Close", null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				mListener.onAdClosed();
			}
		});
		dialog.show();
		mListener.onAdOpened();
	}
}
