package com.welvenex.googlepinball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.welvenex.Host;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.downloader.APDAlarmReceiver;
import com.welvenex.downloader.APDService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: expansion-file download when the tables are missing. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DownloadTest {
    private ServiceController<APDService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    /** Android's part: the downloader service exists for the client's bind before the launch. */
    private GooglePinballActivity launch() {
        service = Robolectric.buildService(APDService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, APDService.class),
                new ComponentName(app, APDService.class), service.get().onBind(null));
        GooglePinballActivity a = Host.launch().get();
        Host.idle();
        return a;
    }

    /** The first service start recorded for the downloader (binds are recorded too, after it). */
    private Intent started() {
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (new ComponentName(app, APDService.class).equals(i.getComponent()))
                return i;
        return null;
    }

    @Test
    public void withoutTablesTheDownloadEndsOnTheRefusedLicence() throws Exception {
        app = Host.app();
        assertTrue(GooglePinballActivity.mDownloadingObb);
        GooglePinballActivity a = launch();
        Intent start = started();
        assertNotNull(start);
        ProgressBar pb = a.findViewById(R.id.PB);
        assertTrue(pb.isIndeterminate()); // the idle service answered the client

        service.withIntent(start).startCommand(0, 1);
        Host.idle();
        Field state = GooglePinballActivity.class.getDeclaredField("mDownloadState");
        state.setAccessible(true);
        assertEquals(15, state.getInt(a));
        assertFalse(pb.isIndeterminate());
        assertTrue(GooglePinballActivity.mDownloadingObb);
        assertEquals(View.VISIBLE, a.findViewById(R.id.SplashLayout).getVisibility());
    }

    @Test
    public void obbArrivedBeforeTheActivityNeedsNoDownload() throws Exception {
        app = Host.app();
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
        a.onDownloadProgress(p);
        Host.idle();
        assertEquals("Loading resources 25%...", ((TextView) a.findViewById(R.id.progress)).getText().toString());

        shadowOf(app).clearStartedServices();
        new APDAlarmReceiver().onReceive(app, new Intent("retry").putExtra("k", "v"));
        assertEquals("v", started().getStringExtra("k"));

        a.onDownloadStateChanged(5); // completed, yet no tables
        Host.idle();
        assertTrue(a.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AllPinballAlertDialog
                && "Critical Error".equals(((AllPinballAlertDialog) d).mErrorMessage)
                && "Downloaded resources check failed!".equals(shadowOf((AlertDialog) d).getMessage().toString())));
    }
}
