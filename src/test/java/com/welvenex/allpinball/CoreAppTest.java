/*
 * Drives the core app under Robolectric through the Host rule's helpers, which launch the
 * activity, put entries in the OBB, size a surface, step frames, idle the main looper and read
 * back the native engine calls as strings. Each test feeds in input, lifecycle, sensor, handler or
 * crash events, then compares the engine lines, dialogs or views against exact expected text. Fake
 * agents from agent() share the calls list with the test and append to it in the order the game
 * server reaches them. ready() is the start-up sequence the resource tests need before sounds are
 * extracted.
 */
package com.welvenex.allpinball;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welvenex.Host;
import com.welvenex.googlepinball.GooglePinballActivity;
import com.welvenex.wildwest.pinball.WildWestSingleApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The core app through WildWestSingleApplication and GooglePinballActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CoreAppTest {
    @Rule
    public final Host host = new Host();
    static final String PKG = Host.PACKAGE;
    /**
     * Agent proxies append to this in call order; JUnit builds a new test object for every test
     * method, so the list starts empty each time and never needs clearing.
     */
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every test starts with one table entry in the OBB; a test that needs other entries calls
        // putObb again with its own list.
        Host.putObb("Tables/WildWest/table.dat", "T");
    }

    /**
     * getDeclaredField does not search superclasses, so c must be the class that declares the
     * field, which is why callers pass AllPinballGameServer.class explicitly rather than the
     * object's runtime class.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** An agent that records its calls; it claims operation `claim`, and agent "T" throws. */
    AllPinballServerAgentInterface agent(String name, int claim) {
        // Any other interface method is logged as name.method and returns false for a boolean
        // return type and null otherwise; a method with a different primitive return type would
        // throw a NullPointerException when the proxy unboxes that null.
        return (AllPinballServerAgentInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AllPinballServerAgentInterface.class }, (p, m, a) -> {
            if (!m.getName().equals("performOperation")) {
                calls.add(name + "." + m.getName());
                return m.getReturnType() == boolean.class ? false : null;
            }
            // performOperation is logged as the name followed directly by the operation code, so
            // agent T offered operation 12 logs "T12".
            int op = ((AllPinballServerAgentInterface.Operation) a[0]).mOperation;
            calls.add(name + op);
            // T logs before it throws, so a test can see both that T was offered the operation and
            // that later agents were still offered it after the failure.
            if (name.equals("T"))
                throw new IllegalStateException("agent failed");
            // Returning true claims the operation; a claim of -1 matches none of the operation
            // codes these tests use, so such an agent never claims.
            return op == claim;
        });
    }

    /**
     * xy holds one x,y pair per pointer in the order of ids, so it needs 2 * ids.length values;
     * for ids {3, 7} and 10, 20, 30, 40, pointer 3 sits at (10, 20) and pointer 7 at (30, 40).
     */
    static MotionEvent touch(int action, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = ids[i];
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Both times are zero, precision is 1, and metaState, buttonState, deviceId, edgeFlags,
        // source and flags are all 0, so only action, pointer ids and coordinates vary between
        // events.
        return MotionEvent.obtain(0, 0, action, ids.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A single pointer with id 0 at (1, 1), used only to skip the current splash frame.
     */
    static MotionEvent down() {
        return touch(MotionEvent.ACTION_DOWN, new int[] { 0 }, 1, 1);
    }

    /** Launches, skips the splash frame with a touch, loads (10 frames) and waits for the splash to hide. */
    static AllPinballActivity ready() throws Exception {
        AllPinballActivity act = Host.launch().get();
        act.onTouchEvent(down());
        Host.surface(800, 480);
        Host.frames(10);
        View splash = act.findViewById(R.id.SplashLayout);
        // The result is asserted so a splash that never hides fails here, not in a later check.
        assertTrue(Host.idleUntil(() -> splash.getVisibility() == View.GONE, 3000));
        return act;
    }

    /**
     * Parent folders are created first because Files.writeString fails when the folder is missing;
     * an existing file is overwritten.
     */
    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), s);
    }

    /** getFolderList's result, sorted. */
    static List<String> list(String folder, boolean inDeep, int location) {
        ArrayList<String> l = new ArrayList<>();
        // getFolderList must report success; sorting makes the comparison independent of listing
        // order, which neither file listing nor zip order guarantees.
        assertTrue(AllPinballResourceManager.getFolderList(folder, l, inDeep, location));
        Collections.sort(l);
        return l;
    }

    static void crash() throws InterruptedException {
        // The exception is thrown on a separate thread so the default uncaught exception handler
        // runs instead of failing the test thread.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        // join waits for the handler to finish, then idling runs what it posted to the main
        // looper, such as the crash dialog the tests read next.
        Host.idle();
    }

    static void click(int button) {
        // Acts on the most recently created AlertDialog; the idle afterwards runs any work the
        // button's handler posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle();
    }

    static boolean killed() {
        // Robolectric records Process.killProcess rather than ending the test JVM, so this is how
        // tests see that the app ended its process.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    @Test
    public void startSendsDeviceInfoAndCreatesTheAgents() throws Exception {
        WildWestSingleApplication app = Host.app();
        // Registered before launch, so this agent receives the activity's onCreate, onStart and
        // onResume in that order.
        app.mGameServer.registerAgent(agent("R", -1));
        AllPinballActivity act = Host.launch().get();
        String init = Host.engine("jniInit").get(0);
        // jniInit gets one string of fields joined by " | "; only the fixed prefix and suffix are
        // pinned, and whatever lies between is left unchecked.
        assertTrue(init, init.startsWith("jniInit(Wild West Pinball | " + PKG + " | 1.0.0 (3672) | Android35 | 15 | "));
        assertTrue(init, init.endsWith(" | en | " + app.getExternalFilesDir(null) + " | " + PKG + " | us)"));
        assertSame(app.mCrashDumper, Thread.getDefaultUncaughtExceptionHandler());
        List<String> agents = new ArrayList<>();
        for (Object agent : (List<?>) field(app.mGameServer, AllPinballGameServer.class, "mAgents"))
            agents.add(agent.getClass().getSimpleName());
        // The app's own three agents lead the list even though R was registered before launch.
        assertEquals(Arrays.asList("GoogleIAPAgent", "GooglePlayAgent", "AdMediatorAgent"), agents.subList(0, 3));
        assertEquals(Arrays.asList("R.onCreate", "R.onStart", "R.onResume"), calls);
        assertTrue(act.findViewById(R.id.MainLayout).isShown());
        // mGlSurface is the very view inflated as APBMainView, not a separate instance.
        assertSame(act.mGlSurface, act.findViewById(R.id.APBMainView));
    }

    @Test
    public void splashFramesTouchSkipAndHideWhenUiAndSoundsAreReady() throws Exception {
        // Queues a video frame for raw resource 42 ahead of the image splash; the expected video
        // URI is built from the package and that id.
        AllPinballActivity.AddSplashVideo(42, 3000);
        AllPinballActivity act = Host.launch().get();
        VideoView video = act.findViewById(R.id.splashvideo);
        ImageView image = act.findViewById(R.id.splashscreen);
        View splash = act.findViewById(R.id.SplashLayout);
        TextView text = act.findViewById(R.id.progress);
        assertEquals("android.resource://" + PKG + "/42", shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, video.getVisibility());
        act.onTouchEvent(down()); // skips the video frame; the queued splash0 follows
        assertTrue(Host.idleUntil(() -> video.getVisibility() == View.GONE, 3000));
        assertEquals(AllPinballActivity.sSplash0resourceId, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Real time passes and queued work runs, yet the splash stays up because no surface exists
        // and no loading frames have run.
        act.onTouchEvent(down()); // skips the last frame, yet the splash waits for the UI
        Thread.sleep(300);
        Host.idle();
        assertEquals(View.VISIBLE, splash.getVisibility());
        Host.surface(800, 480);
        // The ten loading frames advance progress 10% each, so five frames show 50% in both the
        // text and the bar.
        Host.frames(5);
        assertEquals("Loading 50%...", text.getText().toString());
        assertEquals(50, ((ProgressBar) act.findViewById(R.id.PB)).getProgress());
        Host.frames(5);
        assertTrue(Host.idleUntil(() -> splash.getVisibility() == View.GONE, 3000));
        // Once all ten frames have run the text switches to the resource-preparation message at
        // 100% and the splash hides.
        assertEquals("Preparing resources 100%", text.getText().toString());
    }

    @Test
    public void progressDialogWhileTheGameStateLoads() throws Exception {
        AllPinballActivity act = Host.launch().get();
        // The loading dialog appears on its own after launch, before any surface or frame exists.
        assertTrue(Host.idleUntil(act::isProgressDialogShown, 3000));
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        assertEquals("Loading...", shadowOf(pd).getMessage().toString());
        Host.surface(800, 480);
        Host.frames(10);
        assertTrue(Host.idleUntil(() -> !act.isProgressDialogShown(), 3000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renderLoopSizesDeltasAndQuitOnReturnCodeZero() throws Exception {
        AllPinballActivity act = Host.launch().get();
        Host.surface(800, 480);
        // Surface creation is reported before the size change, and only the change carries the 800
        // by 480 size the test set.
        assertEquals(Arrays.asList("jniOnSurfaceCreated(false, true, 320, 470, 160.0)",
                "jniOnSurfaceChanged(800, 480, 160.0)"), Host.engine("jniOnSurface"));
        Host.frames(3);
        // The first frame's delta is skipped; the next two must each cover real time between
        // frames, at least 15 ms and under 5 s.
        for (String frame : Host.engine("jniOnDrawFrame").subList(1, 3)) {
            // Offset 15 is the length of "jniOnDrawFrame(", and the trailing parenthesis is cut
            // off, leaving just the float argument.
            float delta = Float.parseFloat(frame.substring(15, frame.length() - 1));
            assertTrue(frame, delta >= 0.015f && delta < 5); // seconds
        }
        assertFalse(killed());
        act.onBackPressed(); // the engine quits: its next frame returns 0
        Host.frames(1);
        // With several prefixes the lines of all of them come back in call order, so indices 0 to
        // 2 are the three earlier frames.
        List<String> lines = Host.engine("jniHardButtonBack", "jniOnDrawFrame", "jniDestroy");
        assertEquals("jniHardButtonBack()", lines.get(3)); // after 3 frames
        assertTrue(lines.get(4).startsWith("jniOnDrawFrame("));
        // Destroy comes last, after the frame that returned 0, and the process is killed after it.
        assertEquals(Arrays.asList("jniDestroy()"), lines.subList(5, lines.size()));
        assertTrue(killed());
    }

    @Test
    public void touchSendsPointersFoldedAndFlushesOnceAFrame() throws Exception {
        AllPinballActivity act = Host.launch().get();
        Host.surface(800, 480);
        int[] a = { 3 }, ab = { 3, 7 }, b = { 7 };
        View gl = act.mGlSurface;
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a, 10, 20));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ab, 10, 20, 30, 40));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, ab, 11, 21, 31, 41));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, ab, 11, 21, 31, 41));
        gl.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, b, 31, 41));
        Host.frames(1);
        // Down and up actions push only the pointer the action names (POINTER_UP carries index 0
        // here, pointer 3), while a move pushes every pointer; actions fold to 0 for either down,
        // 1 for either up and 2 for move, the pointer id comes last, and a single flush follows on
        // the next frame.
        assertEquals(Arrays.asList("jniPushTouchEvt(10.0, 20.0, 0, 3)", "jniPushTouchEvt(30.0, 40.0, 0, 7)",
                "jniPushTouchEvt(11.0, 21.0, 2, 3)", "jniPushTouchEvt(31.0, 41.0, 2, 7)",
                "jniPushTouchEvt(11.0, 21.0, 1, 3)", "jniPushTouchEvt(31.0, 41.0, 1, 7)", "jniFlushTouchList()"),
                Host.engine("jniPushTouchEvt", "jniFlushTouchList"));
    }

    @Test
    public void keysKeyboardBackAndMenu() throws Exception {
        AllPinballActivity act = Host.launch().get();
        AllPinballApplication.sApp.mGameServer.registerAgent(agent("R", -1));
        // A plain key sends its character and key code with false; with shift held, 'a' comes
        // through as 65 and the flag turns true.
        act.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        act.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        // A KEYCODE_UNKNOWN multiple event sends each character of its string with key code 0, so
        // "hé" gives 104 and 233.
        act.onKeyMultiple(KeyEvent.KEYCODE_UNKNOWN, 0, new KeyEvent(0, "hé", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
        InputMethodManager imm = act.getSystemService(InputMethodManager.class);
        AllPinballApplication.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Enter sends 10 with its key code and also hides the soft keyboard that showKeyboard
        // opened.
        act.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        AllPinballApplication.bzz();
        // bzz performs its haptic feedback on the GL view.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(act.mGlSurface).lastHapticFeedbackPerformed());
        act.onBackPressed();
        act.onMenuPressed();
        assertEquals(Arrays.asList("jniKeyInput(97, 29, false)", "jniKeyInput(65, 29, true)", "jniKeyInput(104, 0, false)",
                "jniKeyInput(233, 0, false)", "jniKeyInput(10, 66, false)", "jniHardButtonBack()", "jniHardButtonMenu()"),
                Host.engine("jniKeyInput", "jniHardButton"));
        // Only back reaches the agents; R logs every method it gets, so menu went to the engine
        // alone.
        assertEquals(Arrays.asList("R.onBackPressed"), calls);
    }

    @Test
    public void orientationBandsAndGaps() throws Exception {
        // -1 and a gap before any orientation send nothing; a gap keeps the previous orientation
        for (int angle : new int[] { -1, 130, 34, 35, 56, 125, 146, 236, 304, 305, 326 })
            Host.app().mOrientationListener.onOrientationChanged(angle);
        // After the first in-band reading each reading sends the current orientation even when
        // unchanged: 34 starts at 0, 56 and 125 give 1, 146 gives 2, 236 to 305 give 3, and 326
        // returns to 0.
        List<String> sent = new ArrayList<>();
        for (int o : new int[] { 0, 0, 1, 1, 2, 3, 3, 3, 0 })
            sent.add("jniOrientationChanged(" + o + ")");
        assertEquals(sent, Host.engine("jniOrientationChanged"));
    }

    @Test
    public void accelerometerReadingsGoToTheEngine() throws Exception {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        new ShadowSensorManager().addSensor(accel); // the device's sensors, before the app starts
        SensorManager sm = Host.app().getSystemService(SensorManager.class);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] { 1.5f, -2f, 9.81f }).build());
        // Values are formatted with two decimals, so -2 comes through as -2.00.
        assertEquals(Arrays.asList("jniAccelerometerChanged(1.50, -2.00, 9.81)"), Host.engine("jniAccelerometerChanged"));
    }

    @Test
    public void pauseResumeAndFocusReachEngineAndAgents() throws Exception {
        ActivityController<GooglePinballActivity> c = Host.launch();
        AllPinballActivity act = c.get();
        AllPinballApplication.sApp.mGameServer.registerAgent(agent("R", -1));
        assertTrue(Host.idleUntil(act::isProgressDialogShown, 3000));
        ShadowLog.clear();
        act.mGlSurface.onWindowFocusChanged(false); // held back while the loading dialog is up
        Host.surface(800, 480);
        Host.frames(10);
        assertTrue(Host.idleUntil(() -> !act.isProgressDialogShown(), 3000));
        // Once the loading dialog is gone, focus loss and regain pause and resume the engine.
        act.mGlSurface.onWindowFocusChanged(false);
        act.mGlSurface.onWindowFocusChanged(true);
        c.pause().resume();
        // The engine sees two pause and resume pairs, one from focus and one from the lifecycle,
        // while the agent, registered after launch, hears only the lifecycle pair.
        assertEquals(Arrays.asList("jniPause()", "jniResume()", "jniPause()", "jniResume()"), Host.engine("jniPause", "jniResume"));
        assertEquals(Arrays.asList("R.onPause", "R.onResume"), calls);
    }

    @Test
    public void crashAsksToSendTheReportAndBothAnswersEndTheProcess() throws Exception {
        Host.app();
        crash();
        String ask = "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        // Only the fixed opening sentence of the crash message is checked.
        assertTrue(ask, ask.startsWith("Sorry, Wild West Pinball has crashed unexpectedly."));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(killed());
        // Declining still ends the process, just without sending a report.
        assertEquals(0, Host.engine("jniSendCrashReport").size());
        // Clears the first kill so the next check can only pass if the second crash kills again.
        ShadowProcess.clearKilledProcesses();
        crash();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(killed());
        String report = Host.engine("jniSendCrashReport").get(0);
        // The report is newline separated, with app name, package and version first, followed by
        // the stack trace text of the uncaught exception.
        assertTrue(report, report.startsWith("jniSendCrashReport(Wild West Pinball\n" + PKG + "\n1.0.0 (3672)\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void alertsAndTheCriticalAlertsOkTerminates() throws Exception {
        new AllPinballAlertDialog(Host.app(), "No engine", false).show(); // as the app shows a load error
        assertEquals("No engine", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Handler h = Host.app().mHandler;
        // A kMessageAlert message carries its text as the message object and shows it under the
        // app's name as title.
        h.sendMessage(Message.obtain(h, AllPinballApplication.kMessageAlert, "No network"));
        Host.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wild West Pinball", shadowOf(d).getTitle().toString());
        assertEquals("No network", shadowOf(d).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // The plain alert's OK leaves the process running.
        assertFalse(killed());
        h.sendMessage(Message.obtain(h, AllPinballApplication.kMessageCriticalAlert, "Engine failed"));
        Host.idle();
        assertEquals("Engine failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(killed());
        // Only the critical alert destroys the engine, once, before the process is killed.
        assertEquals(Arrays.asList("jniDestroy()"), Host.engine("jniDestroy"));
    }

    @Test
    public void activityQueueStartsOneActivityPerCallInOrder() throws Exception {
        AllPinballActivity act = Host.launch().get();
        AllPinballApplication app = AllPinballApplication.sApp;
        app.queueActivity("com.example.First");
        app.queueActivity("com.example.Second");
        for (String name : new String[] { "com.example.First", "com.example.Second" }) {
            // Each call starts only the head of the queue, as a component in the app's package
            // with the queued class name.
            app.bringNextActivity(act);
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(PKG, started.getComponent().getPackageName());
            assertEquals(name, started.getComponent().getClassName());
        }
        // With the queue empty, the call starts nothing.
        app.bringNextActivity(act);
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void staticCallsForTheEngine() throws Exception {
        Host.app();
        assertEquals(0, AllPinballApplication.navigationBarHeight()); // no activity yet
        AllPinballActivity act = Host.launch().get();
        AllPinballApplication.callBrowser("https://example.com/help");
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        // Robolectric's simulated clock does not move between these two reads, so the values match
        // exactly.
        assertEquals(SystemClock.uptimeMillis(), AllPinballApplication.systemUpTime());
        assertEquals(48, AllPinballApplication.navigationBarHeight());
        AllPinballApplication.uiReadynessProgress(0.42f);
        // The fraction 0.42 is shown as the whole percentage 42.
        assertEquals("Loading 42%...", ((TextView) act.findViewById(R.id.progress)).getText().toString());
    }

    @Test
    public void gameResourcesFromZipAssetsAndExtractedSounds() throws Exception {
        // Arguments are entry name and content pairs: "sub/" with empty content is a folder entry,
        // and "../evil.ogg" names a path above the folder it would be extracted into.
        Host.putObb("Tables/WildWest/table.dat", "table", "Tables/WildWest/sub/", "",
                "Tables/WildWest/sub/ramp.dat", "ramp", "Sounds/hit.ogg", "bang", "Sounds/same.ogg", "same",
                "../evil.ogg", "evil");
        File ext = Host.app().getExternalFilesDir(null); // sounds are extracted once the UI is ready
        write(new File(ext, "Sounds/same.ogg"), "KEPT"); // same size as its entry: left as it is
        // "old" differs in size from "bang", so this file gets replaced on extraction.
        write(new File(ext, "Sounds/hit.ogg"), "old");
        ready();
        assertEquals("bang", Files.readString(new File(ext, "Sounds/hit.ogg").toPath()));
        assertEquals("KEPT", Files.readString(new File(ext, "Sounds/same.ogg").toPath()));
        // The entry whose name climbs out of the folder is never written.
        assertFalse(new File(ext, "../evil.ogg").exists());
        for (String state : new String[] { Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_REMOVED }) {
            ShadowEnvironment.setExternalStorageState(state);
            // Storage counts as readable when mounted or mounted read-only, and as writable only
            // when fully mounted.
            assertEquals(!state.equals(Environment.MEDIA_REMOVED), AllPinballResourceManager.externalStorageIsReadable());
            assertEquals(state.equals(Environment.MEDIA_MOUNTED), AllPinballResourceManager.externalStorageIsWritable());
        }

        int res = AllPinballResourceManager.kLocationResources;
        // A shallow list gives direct children only, folders with a trailing slash; a deep list
        // adds nested entries as paths relative to the folder.
        assertEquals(Arrays.asList("sub/", "table.dat"), list("Tables/WildWest", false, res));
        assertEquals(Arrays.asList("sub/", "sub/ramp.dat", "table.dat"), list("Tables/WildWest", true, res));
        // assets: files only, since Robolectric's AssetManager.list also returns the entries of subfolders
        assertEquals(Arrays.asList("info.txt"), list("Data", false, res));

        for (String[] r : new String[][] { { "Tables/WildWest/sub/ramp.dat", "ramp" }, { "Sounds/hit.ogg", "bang" },
                { "Data/info.txt", "info" } }) {
            // The buffer is sized by getResourceSize and getResourceData returns 1 on success; the
            // three paths cover an OBB entry, an extracted sound and an asset.
            byte[] buf = new byte[(int) AllPinballResourceManager.getResourceSize(r[0])];
            assertEquals(1, AllPinballResourceManager.getResourceData(r[0], buf));
            assertEquals(r[1], new String(buf, "UTF-8"));
        }
        // A missing resource has size 0 rather than an error.
        assertEquals(0, AllPinballResourceManager.getResourceSize("Tables/WildWest/none.dat"));
    }

    @Test
    public void privateFilesAndTheirFolderList() throws Exception {
        WildWestSingleApplication app = Host.app();
        byte[] save = "score=12".getBytes("UTF-8");
        // Writing returns 1 on success, and the file lands in the app's files folder under the
        // given name.
        assertEquals(1, AllPinballResourceManager.writePrivateFile("save.dat", save));
        assertEquals("score=12", Files.readString(new File(app.getFilesDir(), "save.dat").toPath()));
        // hasPrivateFile returns the size, 8 bytes for "score=12", and -1 once the file is gone.
        assertEquals(8, AllPinballResourceManager.hasPrivateFile("save.dat"));
        byte[] buf = new byte[8];
        assertEquals(1, AllPinballResourceManager.readPrivateFile("save.dat", buf));
        assertArrayEquals(save, buf);
        assertEquals(1, AllPinballResourceManager.deletePrivateFile("save.dat"));
        assertEquals(-1, AllPinballResourceManager.hasPrivateFile("save.dat"));
        // Deleting returns 1 when a file was removed and 0 when there was none to delete.
        assertEquals(0, AllPinballResourceManager.deletePrivateFile("save.dat"));

        write(new File(app.getFilesDir(), "saves/a.dat"), "a");
        write(new File(app.getFilesDir(), "saves/old/b.dat"), "b");
        write(new File(app.getFilesDir(), "saves/old/older/c.dat"), "c");
        int priv = AllPinballResourceManager.kLocationPrivateFiles;
        // A shallow list of private files gives direct children, folders with a trailing slash.
        assertEquals(Arrays.asList("a.dat", "old/"), list("saves", false, priv));
        List<String> deep = Arrays.asList("a.dat", "b.dat", "c.dat", "old/", "older/");
        // Unlike the resource listing, a deep list of private files gives bare names, not paths
        // relative to the folder.
        assertEquals(deep, list("saves", true, priv));
        // kLocationRoot takes the absolute path and yields the same list.
        assertEquals(deep, list(new File(app.getFilesDir(), "saves").getPath(), true, AllPinballResourceManager.kLocationRoot));
    }

    @Test
    public void gameServerDispatchFailureUnclaimedAndAnswers() throws Exception {
        AllPinballGameServer server = Host.app().mGameServer;
        AllPinballGameServer.logAction("unclaimed"); // op 12: no agent of the app claims it
        Host.idle();
        server.registerAgent(agent("T", -1));
        server.registerAgent(agent("A", 0));
        server.registerAgent(agent("B", 12));
        AllPinballGameServer.action("{\"controller\":\"test\"}");
        AllPinballGameServer.logAction("claimed");
        Host.idle();
        // Agents are offered an operation in registration order until one claims it: A claims 0,
        // so B never sees it, while 12 reaches B; T's exception stops neither dispatch.
        assertEquals(Arrays.asList("T0", "A0", "T12", "A12", "B12"), calls);
        server.gameServerRespond(9, true, new String[] { "{\"sku\":\"gold\"}" });
        server.gameServerRespond(9, true, new String[] { "not an object" }); // dropped
        server.gameServerRespond(9, false, null);
        // An answer's params strings must each parse as a JSON object; the one that does not drops
        // its whole answer, and a failed answer carries no params key.
        assertEquals(Arrays.asList("jniGameServerRespond({\"operation\":0,\"result\":false})",
                "jniGameServerRespond({\"operation\":12,\"result\":false})",
                "jniGameServerRespond({\"operation\":9,\"result\":true,\"params\":[{\"sku\":\"gold\"}]})",
                "jniGameServerRespond({\"operation\":9,\"result\":false})"), Host.engine("jniGameServerRespond"));
        assertEquals(1000, (int) server.tableId("WildWest"));
        assertEquals(1014, (int) server.tableId("BulletValentine"));
        // Names with no known table give 0.
        assertEquals(0, (int) server.tableId("Pong"));
    }
}
