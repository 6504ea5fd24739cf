/*
 * Robolectric tests of GooglePinballActivity's expansion-file path. With no tables, the launch
 * should start the downloader, and a service start that ends in state 15 should close the activity
 * with an error alert. An OBB put before the launch should mean no download at all. Progress
 * reports, an alarm retry and a completed download that still has no tables should drive the
 * progress label and the check-failed alert. Each test first takes the application from Host, then
 * launches through launch(), which creates the service controller ahead of the activity;
 * alertShown is the shared check on the dialogs Robolectric recorded.
 */
package com.welvenex.googlepinball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.welvenex.Host;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.downloader.APDAlarmReceiver;
import com.welvenex.downloader.APDService;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** Expansion-file download when the tables are missing. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadTest {
    @Rule
    public final Host host = new Host();
    /**
     * Controller made by launch(); the first test feeds it the client's start intent to run the
     * service.
     */
    private ServiceController<APDService> service;
    /**
     * Read from Host before any launch in every test; only the third test uses it, to clear the
     * started services on its shadow.
     */
    private Application app;

    /** Android's part: the downloader service exists for the client's bind before the launch. */
    private GooglePinballActivity launch() {
        service = Host.downloader();
        GooglePinballActivity a = Host.launch().get();
        // Runs the posted work, so the client's bind and the service's first answer have landed
        // before the caller asserts.
        Host.idle();
        return a;
    }

    @Test
    public void withoutTablesTheRefusedLicenceEndsTheDownloadWithAnError() throws Exception {
        app = Host.app();
        // The flag is static and is already true once the application exists without tables; the
        // second test shows it false when an OBB was put first.
        assertTrue(GooglePinballActivity.mDownloadingObb);
        GooglePinballActivity a = launch();
        // The intent the launch used to start the downloader; null would mean the launch never
        // asked for a download.
        Intent start = Host.downloaderStart();
        assertNotNull(start);
        ProgressBar pb = a.findViewById(R.id.PB);
        assertTrue(pb.isIndeterminate()); // the idle service answered the client

        // Delivers that start to the service with flags 0 and start id 1; after idling, the
        // service's final state reaches the activity.
        service.withIntent(start).startCommand(0, 1);
        Host.idle();
        // mDownloadState is private, so it is read by reflection; renaming the field breaks the
        // test at getDeclaredField.
        Field state = GooglePinballActivity.class.getDeclaredField("mDownloadState");
        state.setAccessible(true);
        assertEquals(15, state.getInt(a));
        assertTrue(a.isFinishing());
        // The message embeds the state number, so a different final state also changes the
        // expected text.
        assertTrue(alertShown("Resources download failed! (state 15)"));
    }

    /**
     * Both conditions must hold on one dialog: mErrorMessage equal to "Critical Error" and shown
     * text equal to message. Dialogs of any other class are skipped before the casts, so the casts
     * cannot fail.
     */
    static boolean alertShown(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AllPinballAlertDialog
                && "Critical Error".equals(((AllPinballAlertDialog) d).mErrorMessage)
                && message.equals(shadowOf((AlertDialog) d).getMessage().toString()));
    }

    @Test
    public void obbArrivedBeforeTheActivityNeedsNoDownload() throws Exception {
        app = Host.app();
        // Puts the OBB entry before the launch, so the activity finds tables and never sets the
        // download flag.
        Host.putObb("Tables/t", "x");
        GooglePinballActivity a = launch();
        assertFalse(GooglePinballActivity.mDownloadingObb);
        assertFalse(a.isFinishing());
    }

    @Test
    public void progressRetryAlarmAndFailedCheckAfterDownload() throws Exception {
        app = Host.app();
        GooglePinballActivity a = launch();
        DownloadProgressInfo p = new DownloadProgressInfo();
        p.mOverallTotal = 120;
        p.mOverallProgress = 30;
        // 30 of 120 done: 30 / 120 = 0.25, which the label shows as 25%.
        a.onDownloadProgress(p);
        Host.idle();
        assertEquals("Loading resources 25%...", ((TextView) a.findViewById(R.id.progress)).getText().toString());

        // Forgets earlier starts, so the start read next can only come from the alarm receiver.
        shadowOf(app).clearStartedServices();
        new APDAlarmReceiver().onReceive(app, new Intent("retry").putExtra("k", "v"));
        // The receiver passes the alarm intent's extras on to the downloader start unchanged.
        assertEquals("v", Host.downloaderStart().getStringExtra("k"));

        // State 5 goes straight to the activity; with no OBB put, the check of the downloaded
        // files fails.
        a.onDownloadStateChanged(5); // completed, yet no tables
        Host.idle();
        assertTrue(a.isFinishing());
        assertTrue(alertShown("Downloaded resources check failed!"));
    }
}
