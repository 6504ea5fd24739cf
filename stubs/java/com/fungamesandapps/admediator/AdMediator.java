package com.fungamesandapps.admediator;

// Plain stand-in for AdMediator: its interstitial is a plain dialog on the activity that shows
// the word "Ad" and a "Close" button.

import android.app.Activity;
import android.app.AlertDialog;

import java.io.IOException;

public class AdMediator {
	private Activity mActivity = null;

	// The flags' meaning is not known from the callers; this stand-in ignores them.
	public void initAdNetworks(String packageName, Activity activity, boolean flag) throws IOException {
		mActivity = activity;
	}

	public void showInterstitial(boolean flag) {
		new AlertDialog.Builder(mActivity).setMessage("Ad").setPositiveButton("Close", null).show();
	}
}
