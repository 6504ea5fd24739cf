/*
 * Drives the Play Games agent by sending googlePlayController requests through
 * AllPinballGameServer.action and reading the single jniGameServerRespond line each one produces.
 * req() builds the request text, ask(String) returns the raw answer after checking that exactly
 * one arrived, and ask(action, more) parses it as a JSONObject. Each test starts from a freshly
 * launched activity with the player signed out, so a test must send gpConnect before the other
 * requests succeed.
 */
package com.welvenex.allpinball.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welvenex.Host;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.googlepinball.GooglePinballActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** Play Games requests from the engine through the game server, as a new player makes them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GooglePlayAgentTest {
    @Rule
    public final Host host = new Host();
    private GooglePinballActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Host.launch().get();
    }

    /**
     * more must be empty or begin with a comma; for example gpConnect with "" gives
     * {"controller":"googlePlayController","action":"gpConnect"}.
     */
    private static String req(String action, String more) {
        return "{\"controller\":\"googlePlayController\",\"action\":\"" + action + "\"" + more + "}";
    }

    /** The one answer the engine receives for the request. */
    private static String ask(String request) {
        // Counting the answers first makes the new answer's index equal to the old count, so
        // earlier answers are never mistaken for this one.
        int before = Host.engine("jniGameServerRespond").size();
        AllPinballGameServer.action(request);
        Host.idle();
        List<String> answers = Host.engine("jniGameServerRespond");
        assertEquals(before + 1, answers.size());
        String line = answers.get(before);
        // Strips the "jniGameServerRespond(" prefix and the closing parenthesis, leaving the
        // answer JSON.
        return line.substring("jniGameServerRespond(".length(), line.length() - 1);
    }

    private static JSONObject ask(String action, String more) throws Exception {
        return new JSONObject(ask(req(action, more)));
    }

    @Test
    public void signInAndOut() throws Exception {
        // Before any gpConnect, a score query fails.
        assertFalse(ask("gpGetScores", ",\"table\":\"WildWest\"").getBoolean("result"));
        JSONObject o = ask("gpConnect", "");
        assertTrue(o.getBoolean("result"));
        assertEquals("local-player-1", o.getString("playerId"));
        assertEquals("Local Player", o.getString("playerScreenName"));
        assertTrue(ask("gpSignOut", "").getBoolean("result"));
        // signed out: echoed, and other requests fail
        assertEquals(req("gpSignOut", ""), ask(req("gpSignOut", "")));
        assertFalse(ask("gpGetAchievements", "").getBoolean("result"));
        assertTrue(ask("gpConnect", "").getBoolean("result"));
    }

    @Test
    public void leaderboard() throws Exception {
        ask("gpConnect", "");
        // Scores 300, 700 and 500 are each accepted, yet the leaderboard keeps one entry for the
        // player, holding the best score 700 at rank 1.
        for (int score : new int[] {300, 700, 500})
            assertTrue(ask("gpSubmitScore", ",\"table\":\"WildWest\",\"score\":" + score).getBoolean("result"));
        JSONObject o = ask("gpGetScores", ",\"table\":\"WildWest\"");
        assertEquals("WildWest", o.getString("table"));
        assertEquals(1, o.getJSONArray("params").length());
        JSONObject s = o.getJSONArray("params").getJSONObject(0);
        assertEquals(1, s.getLong("rank"));
        assertEquals("Local Player", s.getString("name"));
        assertEquals(700, s.getLong("score"));
        assertTrue(s.getLong("timestamp") > 0);
        assertTrue(ask("gpShowLeaderboard", ",\"table\":\"WildWest\"").getBoolean("result"));
        // Showing the leaderboard starts an activity for result as well as answering true.
        assertEquals(5000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void achievements() throws Exception {
        ask("gpConnect", "");
        String inc = ",\"achievement\":\"achievement.Gunslinger\",\"increment\":";
        assertTrue(ask("gpIncrementAchievement", inc + 2).getBoolean("result"));
        // Increments accumulate, so 2 then 1 give 3 steps out of the 5 reported as totalSteps.
        assertTrue(ask("gpIncrementAchievement", inc + 1).getBoolean("result"));
        JSONObject o = ask("gpGetAchievements", "");
        assertTrue(o.getBoolean("result"));
        JSONObject a = o.getJSONArray("params").getJSONObject(0);
        assertEquals("achievement.Gunslinger", a.getString("achievement"));
        assertEquals(3, a.getInt("steps"));
        assertEquals(5, a.getInt("totalSteps"));
        // unknown achievement and missing increment: the request comes back as it was
        String unknown = req("gpIncrementAchievement", ",\"achievement\":\"achievement.Nobody\",\"increment\":1");
        assertEquals(unknown, ask(unknown));
        String noIncrement = req("gpIncrementAchievement", ",\"achievement\":\"achievement.Gunslinger\"");
        assertEquals(noIncrement, ask(noIncrement));
        assertTrue(ask("gpShowAchievements", "").getBoolean("result"));
        // Showing achievements starts an activity for result with the same request code as the
        // leaderboard.
        assertEquals(5000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
