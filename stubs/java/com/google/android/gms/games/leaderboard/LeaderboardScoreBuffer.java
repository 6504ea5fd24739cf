package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

/** Stand-in for Google Play Games services' LeaderboardScoreBuffer: the loaded scores, best first. */
public class LeaderboardScoreBuffer {
	private final ArrayList<LeaderboardScore> mScores;

	LeaderboardScoreBuffer(ArrayList<LeaderboardScore> scores) {
		mScores = scores;
	}

	public int getCount() {
		return mScores.size();
	}

	public LeaderboardScore get(int position) {
		return mScores.get(position);
	}

	/** Frees the loaded scores; the buffer is empty afterwards. */
	public void release() {
		mScores.clear();
	}
}
