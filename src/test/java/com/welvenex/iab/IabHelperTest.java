/*
 * Robolectric tests of the billing path from AllPinballGameServer to the Play Store service. Each
 * request is answered by Host's in-process billing service, and each reply reaches the engine as a
 * jniGameServerRespond call that Host records. answers waits for those recordings, so every check
 * follows the asynchronous reply. The tests cover three cases: details only for catalogue items, a
 * plain failure when playStore() was never set up, and refusal of both a purchase and a forged
 * purchase result.
 */
package com.welvenex.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welvenex.Host;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class IabHelperTest {
    @Rule
    public final Host host = new Host();
    /**
     * Name under which Host records engine calls; each entry reads as jniGameServerRespond(json),
     * as the expected strings show.
     */
    private static final String RESPOND = "jniGameServerRespond";

    /**
     * Runs the looper until at least count answers are recorded or the 5000 limit passes, then
     * returns every recorded answer, so callers can check the exact total.
     */
    private static List<String> answers(int count) throws InterruptedException {
        Host.idleUntil(() -> Host.engine(RESPOND).size() >= count, 5000);
        return Host.engine(RESPOND);
    }

    @Test
    public void marketItemsReachTheEngine() throws Exception {
        // The catalogue key carries the package prefix, while the game asks for the short name
        // "coins"; the answer's productId shows the prefix was added.
        Host.playStore().addItem(Host.PACKAGE + ".coins", "Coins", "A bag of coins", "$0.99");
        Host.launch();
        // "gems" is not in the catalogue, so the service leaves it out of DETAILS_LIST and only
        // coins comes back.
        AllPinballGameServer.getMarketItems(new String[] { "coins", "gems" });
        List<String> lines = answers(1);
        assertEquals(1, lines.size());
        String line = lines.get(0);
        assertTrue(line, line.contains("\"operation\":8,\"result\":true,\"params\":[{\"productId\":\"" + Host.PACKAGE + ".coins\""));
        assertTrue(line, line.contains("\"title\":\"Coins\""));
        assertFalse(line, line.contains("gems"));
    }

    @Test
    public void marketItemsFailWithNoBillingService() throws Exception {
        // No playStore() setup in this test, so the request gets a single answer with result
        // false.
        Host.launch();
        AllPinballGameServer.getMarketItems(new String[] { "coins" });
        assertEquals("[" + RESPOND + "({\"operation\":8,\"result\":false})]", answers(1).toString());
    }

    @Test
    public void buyingIsRefusedAndForgedResultsToo() throws Exception {
        Host.playStore().addItem(Host.PACKAGE + ".coins", "Coins", "A bag of coins", "$0.99");
        Host.launch();
        // Expected answer for any refused purchase (operation 9); the later steps expect the same
        // line again.
        String failed = RESPOND + "({\"operation\":9,\"result\":false})";
        // The billing service answers getBuyIntent with BILLING_UNAVAILABLE, so the purchase fails
        // before any flow starts.
        AllPinballGameServer.buyMarketItem("coins", true);
        assertEquals("[" + failed + "]", answers(1).toString());

        // A result under the flow's request code (a stored item, so no consume) that the key does not verify.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + Host.PACKAGE + ".coins\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        AllPinballGameServer server = AllPinballApplication.sApp.mGameServer;
        server.handleActivityResult(1009001, Activity.RESULT_OK, data);
        // The forged result adds a second failure rather than crediting the item.
        assertEquals("[" + failed + ", " + failed + "]", answers(2).toString());

        // The helper leaves another request code alone (the Play Games agent claims every code).
        server.handleActivityResult(1009002, Activity.RESULT_OK, data);
        // Still two answers: nothing was recorded for the other request code.
        assertEquals(2, Host.engine(RESPOND).size());
    }
}
