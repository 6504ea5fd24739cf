package com.google.android.gms.games.achievement;

import java.util.ArrayList;

/** Stand-in for Google Play Games services' AchievementBuffer: the loaded achievements. */
public class AchievementBuffer {
	private final ArrayList<Achievement> mAchievements;

	AchievementBuffer(ArrayList<Achievement> achievements) {
		mAchievements = achievements;
	}

	public int getCount() {
		return mAchievements.size();
	}

	public Achievement get(int position) {
		return mAchievements.get(position);
	}

	/** Frees the loaded achievements; the buffer is empty afterwards. */
	public void release() {
		mAchievements.clear();
	}
}
