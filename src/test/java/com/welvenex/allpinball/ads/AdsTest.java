/*
 * Follows ads from the engine's JSON actions through the game server to the ad agents; an ad on
 * screen is an AlertDialog with the message "Ad" and a Close button. recorder() builds proxy
 * agents and delegates that log each call into a list the test compares afterwards, and shownAd()
 * picks the ad out of all shown dialogs. Agents are registered before launch so the server creates
 * them together with the activity.
 */
package com.welvenex.allpinball.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.welvenex.Host;
import com.welvenex.ads.AdPresenterDelegate;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.welvenex.allpinball.googleplay.GoogleAdmobAgent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AdsTest {
	@Rule
	public final Host host = new Host();
	/**
	 * Tail of an action request: callers prepend the opening brace and controller name, so the
	 * concatenation forms one complete JSON object.
	 */
	static final String SHOW = "\",\"action\":\"showAdForPlacement\"}";

	@Before
	public void setUp() throws Exception {
		Host.putObb("Tables/t", "t");
	}

	/** The ad on screen, else null (the game-state thread's "Loading..." dialog may come after it). */
	static AlertDialog shownAd() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && "Ad".equals("" + shadowOf((AlertDialog) d).getMessage()))
				return (AlertDialog) d;
		return null;
	}

	static void close(AlertDialog ad) {
		assertEquals("Close", ad.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(ad.isShowing());
	}

	/** Records each call as "name(first argument)"; an Operation stands for its request JSON. */
	static <T> T recorder(Class<T> type, List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Only the first argument is recorded, and a call without arguments records an empty
			// string.
			Object arg = a == null ? "" : a[0] instanceof AllPinballServerAgentInterface.Operation
					? ((AllPinballServerAgentInterface.Operation) a[0]).mBoardName : a[0];
			calls.add(m.getName() + "(" + arg + ")");
			return m.getReturnType() == boolean.class ? false : null;
		}));
	}

	@Test
	public void adMediatorShowsInterstitialForOperation10AndClaimsItsRequests() throws Exception {
		// An agent after the app's ones is offered only what no earlier agent claimed.
		List<String> later = new ArrayList<>();
		Host.app().mGameServer.registerAgent(recorder(AllPinballServerAgentInterface.class, later));
		Host.launch();

		AllPinballGameServer.showBanner(true);
		Host.idle();
		close(shownAd());

		AllPinballGameServer.action("{\"controller\":\"adMediatorAgent" + SHOW);
		Host.idle();
		close(shownAd());

		// An adMediatorAgent request with another action is still claimed but shows nothing, while
		// a request for an unknown controller falls through to the later agent.
		AllPinballGameServer.action("{\"controller\":\"adMediatorAgent\",\"action\":\"other\"}");
		AllPinballGameServer.action("{\"controller\":\"nobody" + SHOW);
		Host.idle();
		assertNull(shownAd());
		// Lifecycle calls reach the recorder too, so only the offered operations are kept for the
		// comparison.
		later.removeIf(c -> !c.startsWith("performOperation"));
		assertEquals(List.of("performOperation({\"controller\":\"nobody" + SHOW + ")"), later);
	}

	@Test
	public void googleAdmobAgentShowsLoadedAdAndTellsItsDelegate() throws Exception {
		// Registered as a game's Application does, then created by the game server with the activity.
		AllPinballGameServer server = Host.app().mGameServer;
		GoogleAdmobAgent agent = new GoogleAdmobAgent(server, "test-ad-unit");
		GoogleAdmobAgent noUnit = new GoogleAdmobAgent(server, null);
		server.registerAgent(agent);
		server.registerAgent(noUnit);
		List<String> heard = new ArrayList<>(), heardNoUnit = new ArrayList<>();
		agent.setDelegate(recorder(AdPresenterDelegate.class, heard));
		noUnit.setDelegate(recorder(AdPresenterDelegate.class, heardNoUnit));
		Host.launch();
		Host.idle();
		// Each agent loads at launch and reports the result to its delegate: true with an ad unit,
		// false without one.
		assertEquals(List.of("onAdLoaded(true)"), heard);
		assertEquals(List.of("onAdLoaded(false)"), heardNoUnit);
		assertFalse(noUnit.showAd());

		AllPinballGameServer.action("{\"controller\":\"googleAdMobCtrl" + SHOW);
		Host.idle();
		AlertDialog ad = shownAd();
		assertEquals(List.of("onAdLoaded(true)", "onAdOpened(true)"), heard);
		assertFalse(agent.showAd()); // the load is used up

		close(ad);
		// Closing tells the delegate, then loads a fresh ad, which is why showAd succeeds again
		// afterwards.
		assertEquals(List.of("onAdLoaded(true)", "onAdOpened(true)", "onAdClosed()", "onAdLoaded(true)"), heard);
		assertTrue(agent.showAd());
		assertNotNull(shownAd());
	}
}
