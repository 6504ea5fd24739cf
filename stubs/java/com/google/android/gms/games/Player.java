package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games services' Player. The one local player who signs in here has the
 * id "local-player-1" and the name "Local Player".
 */
public class Player {
	public static final Player LOCAL = new Player("local-player-1", "Local Player");

	private final String mPlayerId;
	private final String mDisplayName;

	private Player(String playerId, String displayName) {
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
