package com.google.android.gms.games.achievement;

/** Stand-in for Google Play Games services' Achievement: one achievement of the signed-in player as loaded. */
public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mAchievementId;
	private final int mState;
	private final int mCurrentSteps;
	private final int mTotalSteps;

	Achievement(String achievementId, int state, int currentSteps, int totalSteps) {
		mAchievementId = achievementId;
		mState = state;
		mCurrentSteps = currentSteps;
		mTotalSteps = totalSteps;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getState() {
		return mState;
	}

	/** The game's achievements here are all incremental */
	public int getType() {
		// Fixed here; Play Games reports each achievement's own type.
		return TYPE_INCREMENTAL;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}

	public int getTotalSteps() {
		return mTotalSteps;
	}
}
