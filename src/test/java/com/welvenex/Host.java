/*
 * A JUnit rule that runs reset before each test and stop after it, plus static helpers for
 * everything else. The order of calls matters. putObb and playStore must come before anything
 * first calls app(), which creates the Application and includes downloader(). downloader must come
 * before launch, and surface before frames. The helpers reach the running app through app(), its
 * renderer and Robolectric's shadows, and they read results back from ShadowLog.
 */
package com.welvenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballResourceManager;
import com.welvenex.downloader.APDService;
import com.welvenex.googlepinball.GooglePinballActivity;
import com.welvenex.wildwest.pinball.WildWestSingleApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for tests and the start, used as a rule (classes run with
 * @LazyApplication(LazyLoad.ON), so that the expansion file can be placed before the Application
 * starts): resets what outlives one run's Application, places the main expansion file and serves
 * billing as Google Play does, launches the app from its manifest, starts the services it asks for,
 * drives the GL renderer's callbacks and reads what the engine received.
 */
public final class Host extends ExternalResource {
    public static final String PACKAGE = "com.welvenex.wildwest.pinball";

    @Override
    protected void before() throws Exception {
        reset();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (Exception e) {
            // Rethrown unchecked because after() cannot declare checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Clears the statics that a new process would not have. */
    public static void reset() throws Exception {
        // These statics live on the classes for the whole JVM, so without clearing them one test's
        // app, splash queue and open zip would carry over into the next test.
        AllPinballApplication.sApp = null;
        AllPinballApplication.sActivity = null;
        AllPinballActivity.mDownloadingObb = false;
        setStatic(AllPinballActivity.class, "splashQueue", null);
        setStatic(AllPinballGameServer.class, "_created", false);
        setStatic(AllPinballResourceManager.class, "mZip", null);
        setStatic(AllPinballResourceManager.class, "mZipInitialized", false);
        ShadowLog.clear();
    }

    /** Ends this run's splash and game-state threads, so that they post nothing into the next test. */
    public static void stop() throws Exception {
        if (AllPinballApplication.sActivity != null) {
            // The splash thread field is private, so it is read through reflection and then
            // interrupted.
            Field splash = AllPinballActivity.class.getDeclaredField("mSplashThread");
            splash.setAccessible(true);
            ((Thread) splash.get(AllPinballApplication.sActivity)).interrupt();
        }
        AllPinballApplication.sActivity = null;
        if (AllPinballApplication.sApp != null)
            AllPinballApplication.sApp.jniDestroy();
        // The short pause gives the interrupted threads time to wind down before the next test
        // starts.
        Thread.sleep(120);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones. The null
        // target works because the field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static File obbDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + PACKAGE);
    }

    /** Writes main.3672.<package>.obb with the given entries: name, content, name, content... */
    public static File putObb(String... entries) throws Exception {
        File dir = obbDir();
        dir.mkdirs();
        File obb = new File(dir, "main.3672." + PACKAGE + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Arguments must come as name-content pairs, and an odd count fails on the last name.
            // Each content is written as its UTF-8 bytes.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return obb;
    }

    /** The Play Store's billing service, answering the app's bind (register before the app starts). */
    public static InAppBillingService playStore() {
        InAppBillingService billing = new InAppBillingService();
        // Billing is registered as the answer to exactly the intent IabHelper binds, with the same
        // action and package.
        new ShadowApplication().setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    /** The downloader service, created and answering the client's bind (register before the launch). */
    public static ServiceController<APDService> downloader() {
        // create runs the service's onCreate, so onBind can return the binder that gets registered
        // for the app's bind.
        ServiceController<APDService> service = Robolectric.buildService(APDService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), APDService.class),
                new ComponentName(app(), APDService.class), service.get().onBind(null));
        return service;
    }

    /** The first start of the downloader service that the app asked for (binds are recorded too), or null. */
    public static Intent downloaderStart() {
        // Started services are searched in start order, and the first one whose component is
        // APDService is returned.
        for (Intent i : shadowOf(app()).getAllStartedServices())
            if (new ComponentName(app(), APDService.class).equals(i.getComponent()))
                return i;
        return null;
    }

    /** Starts the Application from the manifest (on first call). */
    public static WildWestSingleApplication app() {
        // With lazy application loading, the first call here creates the Application, so anything
        // that must exist before it has to be done first.
        return (WildWestSingleApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the launcher activity through create, start, resume and visible. */
    public static ActivityController<GooglePinballActivity> launch() {
        // app() is called first, so the Application exists before the activity is built.
        app();
        return Robolectric.buildActivity(GooglePinballActivity.class).setup();
    }

    /** What Android's GL thread does: surface created and changed, then the given frames. */
    public static void surface(int width, int height) {
        // Created and then changed, the order Android's GL thread uses, with the screen size given
        // on the change.
        app().mRenderer.onSurfaceCreated(null, null);
        app().mRenderer.onSurfaceChanged(null, width, height);
    }

    public static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each frame is followed by a 20 ms pause and a looper idle, so work the frame posted
            // to the main thread runs before the next frame.
            app().mRenderer.onDrawFrame(null);
            Thread.sleep(20);
            idle();
        }
    }

    public static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time passes. */
    public static boolean idleUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked after each idle, every 20 ms. One last idle and check after the
        // deadline lets a condition met at the very end still count.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    /** The calls the engine stand-in reported, in order. */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        // Only lines logged under the engine tag are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            lines.add(item.msg);
        return lines;
    }

    /** The engine's lines that start with one of the given call names. */
    public static List<String> engine(String... calls) {
        List<String> lines = new ArrayList<>();
        // Lines keep the log's order, not the order of the call names. A line that matches two
        // names is added twice.
        for (String line : engine())
            for (String call : calls)
                if (line.startsWith(call))
                    lines.add(line);
        return lines;
    }
}
