/*
 * Runs the app once under Robolectric and prints how its startup unfolds. Setup follows a fixed
 * order. The expansion file and the billing item are put in place before anything creates the
 * Application. The downloader is registered before launch, so the app's bind finds it. The surface
 * gets the screen size only once the activity exists. Frames are then driven until the splash
 * hides, the activity finishes or 20 seconds pass, and the log is filtered at the end.
 */
package com.welvenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.allpinball.R;
import com.welvenex.downloader.APDService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part and no more. Google Play's part puts the main expansion file in
 * the obb folder (left out with -Dobb=none) and serves billing with one item; Android's part
 * launches the Application and the launcher activity from the manifest, starts and binds the
 * downloader service that the app asks for, drives the GL renderer's surface and frame callbacks
 * and idles the main looper. It prints what the screen shows (with any alert), what the engine
 * received and the warnings logged.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WildWestStart {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        // Any value other than none, including an unset property, writes the two-entry expansion
        // file.
        if (!"none".equals(System.getProperty("obb"))) {
            Host.putObb("Tables/WildWest/table.dat", "table data",
                    "Sounds/WildWest/theme.ogg", "sound data");
        }
        Host.playStore().addItem(Host.PACKAGE + ".coins", "Coins", "A bag of coins", "$0.99");
        ServiceController<APDService> downloader = Host.downloader();
        AllPinballActivity activity = Host.launch().get();
        // The service is started only if the app asked for it, and it receives the app's own start
        // intent.
        if (Host.downloaderStart() != null)
            downloader.withIntent(Host.downloaderStart()).startCommand(0, 1);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        Host.surface(screen.widthPixels, screen.heightPixels);

        View splash = activity.findViewById(R.id.SplashLayout);
        TextView text = activity.findViewById(R.id.progress);
        ProgressBar bar = activity.findViewById(R.id.PB);
        String shown = "";
        // The 20-second cap keeps a splash that never hides from hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && splash.getVisibility() == View.VISIBLE) {
            Host.frames(1);
            String alert = "";
            // Only the app's own alert dialogs are counted, and when several are showing the last
            // one listed wins.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AllPinballAlertDialog && d.isShowing())
                    alert = " | alert \"" + shadowOf((AlertDialog) d).getMessage() + "\"";
            String now = "splash " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + " | text \"" + text.getText() + "\" | bar " + (bar.isIndeterminate() ? "indeterminate"
                    : bar.getProgress() + "/" + bar.getMax())
                    + " | progress dialog " + (activity.isProgressDialogShown() ? "shown" : "hidden") + alert
                    + (activity.isFinishing() ? " | activity finishing" : "");
            // Printing only when the state changes gives one line per distinct screen state rather
            // than one per frame.
            if (!now.equals(shown))
                System.out.println("screen: " + (shown = now));
            // A finishing activity will not hide its splash, so the loop stops waiting.
            if (activity.isFinishing())
                break;
            Thread.sleep(40);
        }
        // the first frames in full, then how many more
        int frames = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            boolean frame = item.msg.startsWith("jniOnDrawFrame") || item.msg.startsWith("jniFlushTouchList");
            frames += item.msg.startsWith("jniOnDrawFrame") ? 1 : 0;
            // Engine lines always print, except draw and touch-flush calls after the 12th frame.
            // Warnings and errors from any tag always print. With 30 frames, frames 13 to 30 are
            // folded into one line saying 18 more.
            if ((item.tag.equals("engine") && (!frame || frames <= 12)) || item.type >= Log.WARN)
                System.out.println(item.tag + ": " + item.msg);
        }
        if (frames > 12)
            System.out.println("engine: ... " + (frames - 12) + " more frames");
    }
}
