package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' GoogleApiClient: connecting signs the one local player
 * (com.google.android.gms.games.Player.LOCAL) in to the added APIs and tells the callbacks on the
 * main looper; a client with no API fails to connect.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final ArrayList<Api> mApis = new ArrayList<Api>();
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mApis, mCallbacks, mFailedListener);
		}
	}

	private final ArrayList<Api> mApis;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting = false;
	private boolean mConnected = false;

	GoogleApiClient(ArrayList<Api> apis, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mApis = apis;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect() {
		if (mConnecting || mConnected)
			return;
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// disconnected meanwhile
				if (!mConnecting)
					return;
				mConnecting = false;
				// An empty API list fails the connect with DEVELOPER_ERROR here, unlike Play
				// services, whose Builder.build() already throws without an added API.
				if (mApis.isEmpty()) {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.DEVELOPER_ERROR, null));
					return;
				}
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
