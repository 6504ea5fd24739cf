package com.welvenex.allpinball.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welvenex.ads.AdPresenter;
import com.welvenex.ads.AdPresenterDelegate;
import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

/**
 * Interstitial agent. It listens to its own ad and forwards events to the AdPresenterDelegate when
 * one is set.
 */
public class GoogleAdmobAgent extends AdListener implements
		AllPinballServerAgentInterface, AdPresenter {
	public static final String TAG = "GoogleAdMobAgent";

	private AllPinballActivity mActivity = null;
	private InterstitialAd mInterstitialAd = null;
	private AdPresenterDelegate mDelegate = null;
	private String mAdUnitId;
	private boolean mLoadFailed = false;

	/**
	 * The server is ignored.
	 */
	public GoogleAdmobAgent(AllPinballGameServer server, String adUnitId) {
		mAdUnitId = adUnitId;
	}

	private void logD(String msg) {
		AllPinballApplication.logD(TAG, msg);
	}

	private void logE(String msg) {
		AllPinballApplication.logE(TAG, msg);
	}

	/**
	 * Handles kOP_Custom only. Returns true whenever controller is "googleAdMobCtrl", even if the
	 * action is empty or unsupported, or showAd fails. Malformed JSON returns false.
	 */
	@Override
	public boolean performOperation(Operation op) {
		boolean done = false;
		if (op.mOperation == AllPinballServerAgentInterface.kOP_Custom) {

			String inputJson = op.mBoardName;
			try {
				JSONObject o = new JSONObject(inputJson);
				String controller = o.optString("controller");

				if (controller != null && controller.equals("googleAdMobCtrl")) {
					String action = o.optString("action");
					if (action != null && !action.isEmpty()) {
						if (action.equals("showAdForPlacement")) {
							showAd();
						} else {
							logD("Unsupported action: " + action);
						}
					}
					done = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			return false;

		return done;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
		mActivity = activity;
		// mInterstitialAd is created here. showAd and onAdClosed dereference it, so onCreate must
		// run first.
		mInterstitialAd = new InterstitialAd(mActivity);
		mInterstitialAd.setAdUnitId(mAdUnitId);
		mInterstitialAd.setAdListener(this);
		// Loading starts at once so an ad can be ready before the first showAdForPlacement.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		logD("InterstitialAd created");
	}

	@Override
	public void onStart(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onStop(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onPause(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onResume(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onDestroy(AllPinballActivity allPinballActivity) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean onTouchEvent(AllPinballActivity activity, MotionEvent evt) {
		return false;
	}

	@Override
	public boolean onBackPressed(AllPinballActivity allPinballActivity) {
		return false;
	}

	@Override
	public boolean showAdOnExit() {
		return false;
	}

	@Override
	public boolean hideAd() {
		return false;
	}

	/**
	 * Called when an ad is closed.
	 */
	@Override
	public void onAdClosed() {
		if (mDelegate != null)
			mDelegate.onAdClosed();
		// An interstitial shows once per load, so reloading here keeps the next showAd ready. A
		// failed load is retried by the next showAd.
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		logD("Ad closed");
		super.onAdClosed();
	}

	/**
	 * Called when an ad request failed.
	 */
	@Override
	public void onAdFailedToLoad(int errorCode) {
		// A failed load is reported as onAdLoaded(false). Nothing retries here, so no loop runs
		// while offline; the next showAd requests a new load.
		mLoadFailed = true;
		if (mDelegate != null)
			mDelegate.onAdLoaded(false);
		super.onAdFailedToLoad(errorCode);
		logE("Ad load failed");
	}

	/**
	 * Called when an ad leaves the application (e.g., to go to the browser).
	 */
	@Override
	public void onAdLeftApplication() {
		// Leaving the app is reported to the delegate as a click.
		if (mDelegate != null)
			mDelegate.onAdClicked();
		super.onAdLeftApplication();
	}

	/**
	 * Called when an ad is loaded.
	 */
	@Override
	public void onAdLoaded() {
		logD("Ad loaded successfully");
		if (mDelegate != null)
			mDelegate.onAdLoaded(true);
		super.onAdLoaded();
	}

	/**
	 * Called when an ad opens an overlay that covers the screen.
	 */
	@Override
	public void onAdOpened() {
		logD("Ad opened");
		if (mDelegate != null)
			mDelegate.onAdOpened(true);
		super.onAdOpened();
	}

	public boolean createNotification(String AdText, int StartAfter) {
		// not used
		return false;
	}

	public boolean clearNotifications() {
		// not used
		return false;
	}

	/**
	 * The delegate may stay null; every callback checks it.
	 */
	@Override
	public void setDelegate(AdPresenterDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public boolean showAd() {
		// Returns false when no ad is loaded; the request is not queued, but after a failed load a
		// new one is requested for the next placement.
		if (!mInterstitialAd.isLoaded()) {
			logE("Ad is not loaded");
			if (mLoadFailed) {
				mLoadFailed = false;
				mInterstitialAd.loadAd(new AdRequest.Builder().build());
			}
			return false;
		}
		mInterstitialAd.show();
		logD("Ad shown");
		return true;
	}
}
