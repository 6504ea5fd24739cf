/*
 * Bridges the pinball game server and Google Play Games. The game sends JSON requests tagged with
 * controller googlePlayController through performOperation, and answers go back as JSON strings
 * through the server's gameServerRespond. Sign-in, sign-out and the API client are delegated to a
 * GameHelper that is wired up in onCreate and driven by the activity lifecycle callbacks, so
 * onCreate must run before the other callbacks. Score submits, achievement increments and the Play
 * screens answer at once. Score and achievement lists, and sign-in results, are answered later
 * from the loader and sign-in callbacks.
 */
package com.welvenex.allpinball.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Implements interface to Google Play Games services
 * 
 */
public class GooglePlayAgent implements AllPinballServerAgentInterface, GameHelper.GameHelperListener {
	static final String TAG = "GooglePlayAgent";
	
	private AllPinballGameServer mServer;
	private AllPinballActivity mActivity = null;
	
	final int RC_UNUSED = 5001;
	/**
	 * Request code passed to startActivityForResult when the achievements or leaderboard screens
	 * are opened; handleActivityResult forwards every code to the helper regardless.
	 */
	final int RC_RESOLVE = 5000;
	
	/**
	 * Bit flags for the clients to request, handed to GameHelper through mRequestedClients; this
	 * agent leaves it at CLIENT_GAMES.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 15;
	
	/** player to return back to game server */
	private String mPlayerId = null;
	/**
	 * Filled together with mPlayerId in onSignInSucceeded and sent back as playerScreenName.
	 */
	private String mPlayerDisplayName = null;

	/** Client used to interact with Google Play Games */
	protected GameHelper mHelper;
	
	/** request we are going to use */
	protected int mRequestedClients = CLIENT_GAMES;
	
	/**
	 * Constructor.
	 * @param server the game server that receives the responses
	 */
	public GooglePlayAgent(Context context, AllPinballGameServer server){
		// The context is not kept; mActivity stays null until onCreate, so nothing that needs
		// resources or the helper may run before it.
		mServer = server;
	}
	
	/** Lazily creates the helper; the activity is only known after onCreate() */
	public GameHelper getGameHelper() {
		// Built only once; onCreate sets mActivity before calling this, so the helper gets the
		// real activity.
		if (mHelper == null) {
			mHelper = new GameHelper(mActivity, mRequestedClients);
			mHelper.enableDebugLog(AllPinballApplication.mDebug);
			mHelper.setConnectOnStart(false);
		}
		return mHelper;
	}

	/**
	 * Load Achievements information asyncronous. When loaded, call 'Achievements JSON' response
	 * USE : {exec(dummy, {controller:'googlePlayController', action:'gpGetAchievements'} )}
	 * 
	 * @param refresh : if any achievements have been unlocked, they will be returned even if the cached data is still valid.   
	 */
	void _loadAchievements(boolean refresh){
		// With no client nothing is loaded and the game gets no answer.
		if(getApiClient() != null){
			AllPinballApplication.logD(TAG, "_loadAchievements()");
			Games.Achievements.load(getApiClient(), refresh).setResultCallback(new _AchievementsLoader());
		}
	}
	
	/**
	 * Turns a loaded achievement list into a gpGetAchievements response whose entries use the
	 * game's resource names instead of Play ids.
	 */
	class _AchievementsLoader implements ResultCallback<Achievements.LoadAchievementsResult>
	{
		@Override
		public void onResult(Achievements.LoadAchievementsResult result) {
			Status status = result.getStatus();
			// A failed load is only logged; no response reaches the game server.
			if ( status.isSuccess() ) {
				AchievementBuffer abuf = result.getAchievements();
				AllPinballApplication.logD(TAG, "onAchievementsLoaded(): OK, parsing");
				try {
					JSONObject o = new JSONObject();
					o.put ("controller", "googlePlayController");
					o.put ("action", "gpGetAchievements");
					Resources r = mActivity.getResources();
					// Reverse map from Play id to resource name: if the achievements array holds
					// "first_drain" and string achievement.first_drain holds the Play id, that id
					// maps to "achievement.first_drain", the same form gpIncrementAchievement
					// expects.
					HashMap<String,String> idMap = new HashMap<String, String>();
					int hardcodedResourcesId = r.getIdentifier("achievements", "array", mActivity.getPackageName());
					if(hardcodedResourcesId != 0){
						String hardcodedResourcesIds[] = r.getStringArray(hardcodedResourcesId);
						for(int i = 0 ; i < hardcodedResourcesIds.length; i++){
							int resId = r.getIdentifier("achievement."+hardcodedResourcesIds[i], "string", mActivity.getPackageName());
							// Names listed in the array but lacking a string resource are skipped,
							// so their achievements come back without a name.
							if( resId != 0)
							{
								String guid = r.getString(resId);
								idMap.put(guid, "achievement."+hardcodedResourcesIds[i]);								
							}
						}
						AllPinballApplication.logD(TAG, "onAchievementsLoaded(): reverse map created");
					}
					JSONArray array = new JSONArray();
					int achievementsCount = abuf.getCount();
					AllPinballApplication.logD(TAG, "onAchievementsLoaded(): has "+ achievementsCount + " elements");
					for ( int i = 0; i < achievementsCount; i++) {
						Achievement a = abuf.get(i);
						if(a == null){ 
							AllPinballApplication.logD(TAG, "onAchievementsLoaded(): "+ i + "'th element is null");
						}
						else{
							int state = a.getState();
							boolean isIncremental = (a.getType()==Achievement.TYPE_INCREMENTAL);
							// -1 marks non-incremental achievements; these placeholders are only
							// logged, since steps are written to JSON only for incremental ones.
							int steps = isIncremental?a.getCurrentSteps():-1;
							int totalSteps = isIncremental?a.getTotalSteps():-1;
							
							String gid = a.getAchievementId();
							
							AllPinballApplication.logD(TAG, "onAchievementsLoaded(): a - '"+gid+"'("+state+"): "+steps+"/"+totalSteps);
							JSONObject aji = new JSONObject();
							// An id missing from the map yields null, and org.json drops a key put
							// with null, so such an entry carries only its state.
							aji.put("achievement", idMap.get(gid));
							aji.put("state", state);
							if(isIncremental){
								aji.put("steps", steps);
								aji.put("totalSteps", totalSteps);
							}
							array.put(aji);
							AllPinballApplication.logD(TAG, "A - "+aji.toString());
						}
					}
					// Response shape: controller, action, params array of achievement entries, and
					// result true.
					o.put("params", array);
					o.put("result", true);
					mServer.gameServerRespond(o.toString());
				} catch (JSONException e) {
					AllPinballApplication.logE(TAG, "gameServerRespond() failed");
					e.printStackTrace();
				}
				catch (Exception e){
					AllPinballApplication.logE(TAG, "gameServerRespond() failed");
					e.printStackTrace();
				}
				finally {
					// The buffer is released on every path after a successful load, including when
					// building the response throws.
					abuf.release();
				}
			} else {
				AllPinballApplication.logE(TAG, "Achievements load error " + status);
			}
		}
	}
	
	/**Unfortunately, the GP SDK uses gversions of the leaderboards and achievements
	 * in the form of the achievements strings, not IDs, so they must be supplied as strings
	 * this loads the Google Play services strings for this key
	 */
	void _loadHighScores(String gameId){
		if(getApiClient() != null){
			// Maps the game's table name to a Play leaderboard id, e.g. "space" reads string
			// leaderboard.space; an unknown table makes getString throw, which reaches the
			// caller's catch in performOperation.
			String leaderboardId = mActivity.getResources().getString(mActivity.getResources().getIdentifier("leaderboard."+gameId, "string", mActivity.getPackageName()));
			AllPinballApplication.logD(TAG, "_loadHighScores() for "+gameId+ " '"+leaderboardId+"'");
			// Requests at most 10 rows of the all-time public top scores; the answer comes through
			// _ScoresLoader.
			Games.Leaderboards.loadTopScores(getApiClient(), leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 10).setResultCallback(new _ScoresLoader());
		}
	}
	
	/**
	 * Converts a loaded score page into a gpGetScores response labelled with the game's table
	 * name.
	 */
	class _ScoresLoader implements ResultCallback<Leaderboards.LoadScoresResult>
	{
		@Override
		public void onResult(Leaderboards.LoadScoresResult result) {
			Status status = result.getStatus();
			if ( status.isSuccess() ) {
				Leaderboard lb = result.getLeaderboard();
				LeaderboardScoreBuffer lsbuf = result.getScores();

				AllPinballApplication.logD(TAG, "onLeaderboardScoresLoaded(): OK, parsing");
				try
				{
					Resources r = mActivity.getResources();
					HashMap<String,String> idMap = new HashMap<String, String>();
					int hardcodedResourcesId = r.getIdentifier("leaderboards", "array", mActivity.getPackageName());
					if(hardcodedResourcesId != 0){
						String hardcodedResourcesIds[] = r.getStringArray(hardcodedResourcesId);
						for(int i = 0 ; i < hardcodedResourcesIds.length; i++){
							int resId = r.getIdentifier("leaderboard."+hardcodedResourcesIds[i], "string", mActivity.getPackageName());
							if( resId != 0)
							{
								String guid = r.getString(resId);
								// Unlike achievements, the value is the bare name, matching the
								// "table" value the game sent with gpGetScores.
								idMap.put(guid, hardcodedResourcesIds[i]);								
							}
						}
						AllPinballApplication.logD(TAG, "onLeaderboardScoresLoaded(): reverse map created");
					}

					String lbId = lb.getLeaderboardId();
					
					JSONObject o = new JSONObject();
					o.put ("controller", "googlePlayController");
					o.put ("action", "gpGetScores");					
					// Without a leaderboard id the response simply has no table key.
					if(lbId != null)
						o.put ("table", idMap.get(lbId));
					
					JSONArray array = new JSONArray();
					
					int rowsCount = lsbuf.getCount();
					AllPinballApplication.logD(TAG, "onLeaderboardScoresLoaded(): has "+ rowsCount + " rows");
					for ( int i = 0 ; i < rowsCount; i++) {
						LeaderboardScore a = lsbuf.get(i);
						if(a==null) 
							AllPinballApplication.logD(TAG, "onLeaderboardScoresLoaded(): "+ i + "'th element is null");
						else{
							String name = a.getScoreHolderDisplayName();
							long score = a.getRawScore();
							// Rank comes from Play as a long; score is the raw numeric value
							// rather than a formatted string.
							long rank  = a.getRank();

							long ts = a.getTimestampMillis(); 
							AllPinballApplication.logD(TAG, "onLeaderboardScoresLoaded(): s - "+rank+". "+name+"  "+score+", "+ts);
							JSONObject aji = new JSONObject();
							aji.put("rank", rank);
							aji.put("name", name);
							aji.put("score", score);
							aji.put("timestamp", ts);
							array.put(aji);
							AllPinballApplication.logD(TAG, "S - "+aji.toString());
						}
					}
	
					o.put("params", array);
					o.put("result", true);
					// Response shape: controller, action, table, params rows of rank, name, score
					// and timestamp, and result true.
					mServer.gameServerRespond(o.toString());
				}catch (JSONException e){
					AllPinballApplication.logE(TAG, "onLeaderboardScoresLoaded() failed");
					e.printStackTrace();
				}
				catch(Exception e){
					AllPinballApplication.logE(TAG, "onLeaderboardScoresLoaded() failed");
					e.printStackTrace();
				}
				finally {
					// Released whether or not the response could be built.
					lsbuf.release();
				}
			} else {
				// A failed load is only logged; the game gets no answer.
				AllPinballApplication.logE(TAG, "Scores load error " + status);
			}
		}
	}
	
	@Override
	public boolean performOperation(Operation op) {
		// Only kOP_Custom, a JSON request carried in mBoardName, is handled; anything else
		// returns false.
		if (op.mOperation == AllPinballServerAgentInterface.kOP_Custom) {
			boolean result = false;
			String request = op.mBoardName;
			JSONObject o;
			try {
				o = new JSONObject(request);
				// optString returns an empty string for a missing key, so requests without a
				// controller fall through and return false.
				String controller = o.optString("controller");
				if(controller != null && controller.equals("googlePlayController")){
					String action = o.optString("action");
					if(action != null && !action.equals("")){						
						AllPinballApplication.logD(TAG, "processing action '"+action+"'..");
						if(action.equals("gpConnect")){
							// Already signed in: onSignInSucceeded sends the gpConnect answer
							// straight away.
							if(isSignedIn()){
								onSignInSucceeded();
								result = true;
							}
							else{
								// check for valid services
								int r = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AllPinballApplication.sApp.getApplicationContext());
								AllPinballApplication.logD(TAG, "isGooglePlayServicesAvailable returned "+ r);
								if (r != ConnectionResult.SUCCESS)
						        {
									AllPinballApplication.logD(TAG, "Google Play services are not available");
									// When services are missing the user sees an alert and the
									// game server receives no answer.
									showAlert("Google Play services not available");
						        }
								else{					
									AllPinballApplication.logD(TAG, "signIn()");
									// Marks this attempt as requested by the game so
									// onSignInFailed reports a failure back.
									mManualSignInRequested = true;
									beginUserInitiatedSignIn();
								}
							}
						}
						else if(action.equals("gpSignOut")){
							// Signing out while already signed out echoes the request without a
							// result key.
							if(isSignedIn()){
								AllPinballApplication.logD(TAG, "signOut()");
								signOut();
								o.put ("result", true);
							}
							mServer.gameServerRespond(o.toString());
							result = true;							
						}
						else if(!isSignedIn()){
							AllPinballApplication.logD(TAG, "not connected ((");
							o.put ("result", false);
							mServer.gameServerRespond(o.toString());
							return false;
						}
						else if(action.equals("gpIncrementAchievement")){
							String achievementId = o.optString("achievement");
							// getInt throws when increment is missing or not a number, which the
							// catch below turns into an echo of the request.
							int increment = o.getInt("increment");
							AllPinballApplication.logD(TAG, achievementId+"("+increment+")");
							Resources r = mActivity.getResources();
							// The achievement value is a full resource name such as
							// "achievement.first_drain", the form returned by gpGetAchievements.
							int resId = r.getIdentifier(achievementId, "string", mActivity.getPackageName());
							AllPinballApplication.logD(TAG, "resource id = "+resId);
							if( resId != 0)
							{
								String guid = r.getString(resId);
								AllPinballApplication.logD(TAG, "GP ID string is '"+guid+"'");
								Games.Achievements.incrementImmediate(getApiClient(), guid, increment);
								
								o.put ("result", true);
								mServer.gameServerRespond(o.toString());
								result = true;
							}
							else{
								AllPinballApplication.logD(TAG, "reportAchievement: could not find resource id for '"+achievementId+"'");
								// An unknown name is answered with the original request unchanged,
								// without a result key.
								mServer.gameServerRespond(request);
								result = true;
							}
						}
						else if(action.equals("gpSubmitScore")){
							String gameId = o.optString("table");
							long score = o.getLong("score");
							AllPinballApplication.logD(TAG, "gpSubmitScore: " + gameId+"("+score+")");
							String leaderboardId = mActivity.getResources().getString(mActivity.getResources().getIdentifier("leaderboard."+gameId, "string", mActivity.getPackageName()));
							// The answer reports result true as soon as the submit is issued,
							// without waiting for its outcome.
							Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
							
							o.put ("result", true);
							mServer.gameServerRespond(o.toString());
							result = true;
						}
						else if(action.equals("gpGetScores")){
							String gameId = o.optString("table");
							// No immediate answer; _ScoresLoader responds when the scores arrive.
							_loadHighScores(gameId);
							result = true;
						}
						else if(action.equals("gpGetAchievements")){
							_loadAchievements(true);
							result = true;
						}
						else if(action.equals("gpShowAchievements")){
							// The screen is shown by the Play activity; the game is answered
							// immediately, not when it closes.
							Intent i = Games.Achievements.getAchievementsIntent(getApiClient());
							mActivity.startActivityForResult(i, RC_RESOLVE );
							o.put ("result", true);
							mServer.gameServerRespond(o.toString());							
							result = true;
						}
						else if(action.equals("gpShowLeaderboard")){
							String gameId = o.optString("table");
							AllPinballApplication.logD(TAG, "gpShowLeaderboard: " + gameId);							
							String leaderboardId = mActivity.getResources().getString(mActivity.getResources().getIdentifier("leaderboard."+gameId, "string", mActivity.getPackageName()));
							Intent i = Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId);
							mActivity.startActivityForResult(i, RC_RESOLVE );
							o.put ("result", true);
							mServer.gameServerRespond(o.toString());	
							result = true;
						}
					}
				}
			} catch (JSONException e) {
				// Any parse or runtime failure echoes the original request unchanged and the
				// method returns false.
				e.printStackTrace();				
				mServer.gameServerRespond(request);
			}
			catch (Exception e){
				e.printStackTrace();
				mServer.gameServerRespond(request);
			}
			// Only handled actions return true; an unrecognised action inside googlePlayController
			// sends nothing and returns false.
			if(result){
				AllPinballApplication.logD(TAG, "operation done");
				return true;
			}
		}
		return false;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
		// mActivity must be set before the helper is built, since the helper is constructed with
		// it.
		mActivity = activity;
		if(mHelper == null){getGameHelper();}
		mHelper.setup(this);		
		// Together with connect-on-start off, sign-in in this class starts only from
		// beginUserInitiatedSignIn on a gpConnect request.
		mHelper.setMaxAutoSignInAttempts(0);
		mHelper.setConnectOnStart(false);
		AllPinballApplication.logD(TAG, "Created");
	}

	@Override
	public void onStart(AllPinballActivity activity) {
		// Relies on onCreate having created mHelper; called earlier it would throw.
		mHelper.onStart(activity);
	}

	@Override
	public void onPause(AllPinballActivity activity) {
	}
	
	@Override
	public void onResume(AllPinballActivity activity){
	}

	@Override
	public void onStop(AllPinballActivity activity) {
		mHelper.onStop();
	}

	@Override
	public void onDestroy(AllPinballActivity activity) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// All results are handed to the helper and reported as consumed.
		mHelper.onActivityResult(requestCode, resultCode, data);
		return true;
	}
	
	@Override
	public boolean onBackPressed(AllPinballActivity activity) {
		return false;
	}

	@Override
	public boolean onTouchEvent(AllPinballActivity activity, MotionEvent e) {
		return false;
	}
	
	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
		mHelper.signOut();
		// Clearing the id makes the next onSignInSucceeded look up the player again.
		mPlayerId = null;
	}

	protected void showAlert(String message) {
		mHelper.makeSimpleDialog(message).show();
	}

	protected void showAlert(String title, String message) {
		mHelper.makeSimpleDialog(title, message).show();
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected void reconnectClient() {
		mHelper.reconnectClient();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}
	
	/**
	 * Set by gpConnect and cleared on the first reported failure; a successful sign-in leaves it
	 * set.
	 */
	private boolean mManualSignInRequested = false; 
	
	@Override
	public void onSignInFailed(boolean erroneous) {
		// Failures that no gpConnect asked for are not reported; the flag is reset so one request
		// yields at most one failure answer.
		if (mManualSignInRequested) {
			mManualSignInRequested = false;
			String request = "{ \"controller\":\"googlePlayController\", \"action\":\"gpConnect\", \"result\":false, "
						+ "\"playerId\":\"\", "
						+ "\"playerScreenName\":\"\", "
						+ "\"erroneous\":"+(erroneous?"true":"false")+" }";	
			mServer.gameServerRespond(request);
		}
	}

	@Override
	public void onSignInSucceeded() {
		// The player is looked up once per sign-in; signOut clears it, so a sign-in with another
		// account reports that account's id and name.
		if(mPlayerId == null){
			// Only runs when no id is cached, i.e. after a sign-out or on the first sign-in.
			Player p = Games.Players.getCurrentPlayer(getApiClient());
			if (p != null) {
				mPlayerId = p.getPlayerId();
				mPlayerDisplayName = p.getDisplayName();
				AllPinballApplication.logD(TAG, "onSignInSucceeded(): Player name '"+mPlayerDisplayName+"', id "+mPlayerId);
			}
		}
		// If the player could not be read, the user gets an alert and the game receives no
		// gpConnect answer.
		if(mPlayerId == null){
			showAlert("Could not get Player Id");
		}
		else{
			// the display name is user text, so it is escaped as a JSON string
			String request = "{ \"controller\":\"googlePlayController\", \"action\":\"gpConnect\", \"result\":true, "
						+ "\"playerId\":\""+mPlayerId+"\", "
						+ "\"playerScreenName\":"+JSONObject.quote(mPlayerDisplayName)+" }";	
			mServer.gameServerRespond(request);
		}
	}
}
