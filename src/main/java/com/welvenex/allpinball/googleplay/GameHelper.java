/*
 * Keeps a Google Play Games sign-in in step with the activity lifecycle. setup must run first,
 * because it builds the GoogleApiClient that every other method uses, and it adds Games only when
 * the requested-clients mask has the games bit. onStart and beginUserInitiatedSignIn call connect,
 * and the client answers through onConnected or onConnectionFailed. A failure that has a
 * resolution opens an activity, whose result must be handed back through onActivityResult.
 * mConnecting, mExpectingResolution and mUserInitiatedSignIn record where the helper is in that
 * cycle. Every failure ends in giveUp, which clears those flags and tells the listener.
 */
package com.welvenex.allpinball.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.welvenex.allpinball.AllPinballApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/** Signs the player in to Google Play Games services
 * 
 * Holds the client for the requested APIs, connects it on start when asked to or on the user's
 * sign-in, resolves a failed connection through the activity it offers and tells the listener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "GameHelper";
	
	/** request code of the activity resolving a failed connection */
	static final int RC_RESOLVE = 9001;
	
	public interface GameHelperListener {
		/** @param erroneous true when an error, not just a missing sign-in, stopped it */
		void onSignInFailed(boolean erroneous);
		void onSignInSucceeded();
	}
	
	/** Why the last sign-in failed */
	public static class SignInFailureReason {
		/**
		 * Recorded as the activity result when the failure came straight from the connection and
		 * no resolution activity ran.
		 */
		public static final int NO_ACTIVITY_RESULT = -100;
		final int mServiceErrorCode;
		final int mActivityResultCode;
		
		SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}
		
		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ", activityResultCode:" + mActivityResultCode + ")";
		}
	}
	
	private Activity mActivity;
	private int mRequestedClients;
	private GoogleApiClient mGoogleApiClient = null;
	private GameHelperListener mListener = null;
	private boolean mDebugLog = false;
	/**
	 * signOut and a cancelled resolution clear this, beginUserInitiatedSignIn sets it again, and
	 * onStart reads it.
	 */
	private boolean mConnectOnStart = true;
	/** automatic sign-ins may start a resolution only this many times; the user's always may */
	private int mMaxAutoSignInAttempts = 3;
	/**
	 * Only incremented, never reset here. Once it reaches the maximum, automatic failures give up
	 * quietly for the rest of the helper's life.
	 */
	private int mAutoSignInAttempts = 0;
	private boolean mUserInitiatedSignIn = false;
	/**
	 * True from connect until onConnected, giveUp, signOut or an onStop with no resolution
	 * pending. A user sign-in that arrives meanwhile waits on the running attempt instead of
	 * connecting again.
	 */
	private boolean mConnecting = false;
	/**
	 * While this is set, onStart does not reconnect and onStop keeps mConnecting. Only
	 * onActivityResult with RC_RESOLVE clears it.
	 */
	private boolean mExpectingResolution = false;
	/**
	 * Kept so onActivityResult can report the error code of the failure it was resolving.
	 */
	private ConnectionResult mConnectionResult = null;
	private SignInFailureReason mSignInFailureReason = null;
	
	public GameHelper(Activity activity, int requestedClients) {
		mActivity = activity;
		mRequestedClients = requestedClients;
	}
	
	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}
	
	private void debugLog(String message) {
		if (mDebugLog)
			AllPinballApplication.logD(TAG, message);
	}
	
	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}
	
	public void setMaxAutoSignInAttempts(int max) {
		mMaxAutoSignInAttempts = max;
	}
	
	/** Builds the client for the requested APIs; the listener hears how each sign-in ends */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		// This helper serves as both the connection callback and the failure callback.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & GooglePlayAgent.CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		mGoogleApiClient = builder.build();
	}
	
	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}
	
	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}
	
	public void onStart(Activity activity) {
		mActivity = activity;
		// Back from a resolution, onActivityResult connects.
		if (mConnectOnStart && !mExpectingResolution && !isSignedIn()) {
			debugLog("onStart: connecting");
			connect();
		}
	}
	
	public void onStop() {
		debugLog("onStop: disconnecting");
		if (!mExpectingResolution)
			mConnecting = false;
		// Disconnects even while a resolution is pending. Keeping mConnecting set in that case
		// makes a later user sign-in wait for the resolution's result.
		mGoogleApiClient.disconnect();
	}
	
	public void beginUserInitiatedSignIn() {
		// Already connected, so success is reported at once and no flag is touched.
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
			return;
		}
		// Signed in, the player stays signed in over stop and start.
		mConnectOnStart = true;
		mUserInitiatedSignIn = true;
		mSignInFailureReason = null;
		if (mConnecting) {
			debugLog("beginUserInitiatedSignIn: already connecting");
			return;
		}
		connect();
	}
	
	private void connect() {
		mConnecting = true;
		mGoogleApiClient.connect();
	}
	
	public void reconnectClient() {
		// Disconnecting first forces a fresh attempt, even when one is already running.
		mGoogleApiClient.disconnect();
		connect();
	}
	
	public void signOut() {
		if (!isSignedIn()) {
			debugLog("signOut: already signed out");
			return;
		}
		// Keeps the next onStart from signing the player back in.
		mConnectOnStart = false;
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("onConnected: signed in");
		mConnecting = false;
		mUserInitiatedSignIn = false;
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("onConnectionFailed: error " + result.getErrorCode());
		mConnectionResult = result;
		// There are three outcomes. No resolution is an error. An automatic attempt past the limit
		// is simply not signed in. Anything else starts a resolution. With the default maximum of
		// 3, once three automatic resolutions have been started, later automatic failures give up,
		// but a user-started one still opens the resolution.
		if (!result.hasResolution()) {
			giveUp(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT), true);
		}
		else if (!mUserInitiatedSignIn && mAutoSignInAttempts >= mMaxAutoSignInAttempts) {
			// the player is just not signed in
			giveUp(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT), false);
		}
		else {
			if (!mUserInitiatedSignIn)
				mAutoSignInAttempts++;
			try {
				debugLog("onConnectionFailed: starting the resolution");
				// This is set before the activity opens, so the onStart that runs on return does
				// not connect over the resolution.
				mExpectingResolution = true;
				result.startResolutionForResult(mActivity, RC_RESOLVE);
			} catch (IntentSender.SendIntentException e) {
				mExpectingResolution = false;
				giveUp(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT), true);
			}
		}
	}
	
	/** Picks up the resolution's result: OK connects again, else the sign-in failed */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE || !mExpectingResolution)
			return;
		mExpectingResolution = false;
		debugLog("onActivityResult: resolution result " + responseCode);
		if (responseCode == Activity.RESULT_OK) {
			// Connects again, and the outcome arrives once more through onConnected or
			// onConnectionFailed.
			connect();
		}
		else if (responseCode == Activity.RESULT_CANCELED) {
			// the player declined: no sign-in on start until asked again
			mConnectOnStart = false;
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), responseCode), false);
		}
		else {
			// Any result other than OK or cancelled is reported as an error, together with that
			// code.
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), responseCode), true);
		}
	}
	
	/**
	 * Ends an attempt by clearing the in-progress flags so the next sign-in can connect, then
	 * stores the reason for getSignInError and tells the listener.
	 */
	private void giveUp(SignInFailureReason reason, boolean erroneous) {
		debugLog("sign-in failed: " + reason);
		mConnecting = false;
		mUserInitiatedSignIn = false;
		mSignInFailureReason = reason;
		mListener.onSignInFailed(erroneous);
	}
	
	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}
	
	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}
	
	/** No invitations are taken: the app plays no multiplayer games */
	public String getInvitationId() {
		return null;
	}
	
	public Dialog makeSimpleDialog(String text) {
		// The OK button has no listener, so pressing it just dismisses the dialog.
		return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}
	
	public Dialog makeSimpleDialog(String title, String text) {
		return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
	}
}
