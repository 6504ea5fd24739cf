package com.google.android.gms.games.leaderboard;

/** Stand-in for Google Play Games services' Leaderboard: the leaderboard whose scores were loaded. */
public class Leaderboard {
	private final String mLeaderboardId;

	Leaderboard(String leaderboardId) {
		mLeaderboardId = leaderboardId;
	}

	public String getLeaderboardId() {
		return mLeaderboardId;
	}
}
