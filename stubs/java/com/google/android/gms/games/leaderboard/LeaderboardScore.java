package com.google.android.gms.games.leaderboard;

/** Stand-in for Google Play Games services' LeaderboardScore: a player's score with its rank and time. */
public class LeaderboardScore {
	private final long mRank;
	private final String mDisplayName;
	private final long mRawScore;
	private final long mTimestampMillis;

	LeaderboardScore(long rank, String displayName, long rawScore, long timestampMillis) {
		mRank = rank;
		mDisplayName = displayName;
		mRawScore = rawScore;
		mTimestampMillis = timestampMillis;
	}

	public long getRank() {
		return mRank;
	}

	public String getScoreHolderDisplayName() {
		return mDisplayName;
	}

	public long getRawScore() {
		return mRawScore;
	}

	public long getTimestampMillis() {
		return mTimestampMillis;
	}
}
