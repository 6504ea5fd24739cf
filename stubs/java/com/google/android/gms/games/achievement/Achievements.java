package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games services' achievements, kept in memory for the local player. The
 * game's server holds one achievement, "ach_gunslinger", incremental with 5 steps: increments add
 * steps up to the total, which unlocks it; increments of ids it does not hold are ignored.
 */
public class Achievements {
	/** Total steps of each achievement held */
	private final LinkedHashMap<String, Integer> mTotalSteps = new LinkedHashMap<String, Integer>();
	private final LinkedHashMap<String, Integer> mSteps = new LinkedHashMap<String, Integer>();

	public Achievements() {
		mTotalSteps.put("ach_gunslinger", 5);
	}

	public static class LoadAchievementsResult {
		private final Status mStatus;
		private final AchievementBuffer mAchievements;

		LoadAchievementsResult(Status status, AchievementBuffer achievements) {
			mStatus = status;
			mAchievements = achievements;
		}

		public Status getStatus() {
			return mStatus;
		}

		public AchievementBuffer getAchievements() {
			return mAchievements;
		}
	}

	public void incrementImmediate(GoogleApiClient client, String id, int numSteps) {
		Integer total = mTotalSteps.get(id);
		// Nothing is returned here, unlike Play Games, whose incrementImmediate returns a
		// PendingResult.
		if (!client.isConnected() || total == null)
			return;
		Integer steps = mSteps.get(id);
		mSteps.put(id, Math.min(total, (steps == null ? 0 : steps) + numSteps));
	}

	/** Answers each achievement held with its state and steps; a signed-out client gets SIGN_IN_REQUIRED */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		ArrayList<Achievement> list = new ArrayList<Achievement>();
		// forceReload is ignored, since every answer comes from memory.
		if (!client.isConnected())
			return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(ConnectionResult.SIGN_IN_REQUIRED), new AchievementBuffer(list)));
		for (Map.Entry<String, Integer> e : mTotalSteps.entrySet()) {
			Integer steps = mSteps.get(e.getKey());
			int current = steps == null ? 0 : steps;
			int state = current >= e.getValue() ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
			list.add(new Achievement(e.getKey(), state, current, e.getValue()));
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(ConnectionResult.SUCCESS), new AchievementBuffer(list)));
	}

	/** The achievements screen */
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}
}
