package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Stand-in for Google Play Games services' leaderboards, kept in memory: each leaderboard keeps every
 * player's best score with the time it was submitted, and loads answer the top scores ranked, higher
 * first. Only all-time public scores are kept.
 */
public class Leaderboards {
	/** leaderboard id to player id to best score (rank unset) */
	private final HashMap<String, HashMap<String, LeaderboardScore>> mBoards = new HashMap<String, HashMap<String, LeaderboardScore>>();

	public static class LoadScoresResult {
		private final Status mStatus;
		private final Leaderboard mLeaderboard;
		private final LeaderboardScoreBuffer mScores;

		LoadScoresResult(Status status, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
			mStatus = status;
			mLeaderboard = leaderboard;
			mScores = scores;
		}

		public Status getStatus() {
			return mStatus;
		}

		public Leaderboard getLeaderboard() {
			return mLeaderboard;
		}

		public LeaderboardScoreBuffer getScores() {
			return mScores;
		}
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Player p = Games.Players.getCurrentPlayer(client);
		if (p == null)
			return;
		HashMap<String, LeaderboardScore> board = mBoards.get(leaderboardId);
		if (board == null) {
			board = new HashMap<String, LeaderboardScore>();
			mBoards.put(leaderboardId, board);
		}
		LeaderboardScore best = board.get(p.getPlayerId());
		// Always keeps the higher score, unlike Play Games, where a leaderboard can be set so that
		// smaller scores are better.
		if (best == null || score > best.getRawScore())
			board.put(p.getPlayerId(), new LeaderboardScore(0, p.getDisplayName(), score, System.currentTimeMillis()));
	}

	/** Answers at most maxResults top scores, ranked from 1; a signed-out client gets SIGN_IN_REQUIRED */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
		ArrayList<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
		if (!client.isConnected())
			return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(ConnectionResult.SIGN_IN_REQUIRED), new Leaderboard(leaderboardId), new LeaderboardScoreBuffer(ranked)));
		// span and leaderboardCollection are ignored, unlike Play Games, which answers the asked
		// time span and collection.
		ArrayList<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		if (mBoards.containsKey(leaderboardId))
			scores.addAll(mBoards.get(leaderboardId).values());
		Collections.sort(scores, new Comparator<LeaderboardScore>() {
			@Override
			public int compare(LeaderboardScore a, LeaderboardScore b) {
				// Higher first on every leaderboard, even ones Play Games would order
				// smaller-first.
				return Long.compare(b.getRawScore(), a.getRawScore());
			}
		});
		for (int i = 0; i < scores.size() && i < maxResults; i++) {
			LeaderboardScore s = scores.get(i);
			ranked.add(new LeaderboardScore(i + 1, s.getScoreHolderDisplayName(), s.getRawScore(), s.getTimestampMillis()));
		}
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(ConnectionResult.SUCCESS), new Leaderboard(leaderboardId), new LeaderboardScoreBuffer(ranked)));
	}

	/** The leaderboard's screen */
	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}
}
