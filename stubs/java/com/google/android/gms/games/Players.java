package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play Games services' Players: the signed-in player is the local player. */
public class Players {
	/** The player a connected client signed in, else null */
	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.isConnected() ? Player.LOCAL : null;
	}
}
