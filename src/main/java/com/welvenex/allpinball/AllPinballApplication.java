/*
 * Sets up the game process at startup and links the Android side to the native engine. onCreate
 * gathers app, OS and device facts into mInfo for jniInit, installs a crash handler whose dialog
 * can send a report, and builds the touch, accelerometer and orientation listeners, the renderer
 * and the game server before starting a thread that polls native game state. The main-thread
 * AllPinballHandler is the hub where the GL thread, the polling thread and the crash dumper post
 * messages that become dialogs, progress updates or game-server work. The static sApp and
 * sActivity are shared state, and the static helpers that reach sActivity skip their work while it
 * is null.
 */
package com.welvenex.allpinball;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Implements Runnable so the polling loop in run() can be handed straight to mThread.
 */
public class AllPinballApplication extends Application implements Runnable {
    /**
     * Becomes the process-wide uncaught exception handler; it reports through mHandler, which
     * triggers the crash dialog.
     */
    public AllPinballCrashDump mCrashDumper;

    public static boolean mDebug = false;
    /**
     * Debug output is printed only while mDebug is true, while logE and logW always print; the
     * one-argument forms use the tag "GPLog".
     */
    public static void logD(String s1, String s2) {
        if (mDebug)
            Log.d(s1, s2);
    }
    public static void logD(String s) {
        logD("GPLog", s);
    }
    public static void logE(String s1, String s2) {
        Log.e(s1, s2);
    }
    public static void logE(String s) {
        logE("GPLog", s);
    }
    public static void logW(String s1, String s2) {
        Log.w(s1, s2);
    }
    public static void logW(String s) {
        logW("GPLog", s);
    }

    public String mApplicationName;
    public String mApplicationId;
    public String mResourcesLink;
    public int mVersionCode;
    public String mVersionName;

    /**
     * FIFO of fully qualified activity class names, filled by queueActivity and drained one at a
     * time by bringNextActivity.
     */
    private Queue<String> mActivityQueue = new LinkedList<String>();

    // indices into mInfo, passed to the native layer
    public static int kAPid_AppName = 0,
    kAPid_AppId = 1,
    kAPid_AppVersionName = 2,
    kAPid_OsName = 3,
    kAPid_OsVersionName = 4,
    kAPid_DevManufacturer = 5,
    kAPid_DevModel = 6,
    kAPid_DevBrand = 7,
    kAPid_DevId = 8,
    kAPid_Locale = 9,
    kAPid_ExternalDir = 10, // sd-card
    kAPid_PackageId = 11,
    kAPid_Country = 12,

    // always last
    kAPid_Total = 13;

    private String mOSId;
    private String mDeviceId;
    private String mCrashLog;

    /**
     * Sized by kAPid_Total, so a new slot needs a new index below it and a larger total.
     */
    public String[] mInfo = new String[kAPid_Total];

    public final byte[] mSalt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Created in onCreate on the main thread, so every message posted from other threads is
     * handled on the UI thread.
     */
    public Handler mHandler;
    public AlertDialog.Builder mCrashAlert;
    public AllPinballResourceManager mResourceManager;
    public AllPinballTouchListener mTouchListener;
    public AllPinballAccelerometerSensorEventListener mAccelListener;
    public OrientationEventListener mOrientationListener;
    public AllPinballGLRenderer mRenderer;
    /**
     * Activity currently in use, or null; the static UI helpers and the handler reach the UI
     * through it.
     */
    public static AllPinballActivity sActivity;
    public static AllPinballApplication sApp; // initialized in onCreate()
    public AllPinballGameServer mGameServer;

    static boolean mUseES20 = false;

    private Thread mThread;

    /**
     * The handler tells messages apart by these distinct what values.
     */
    static int kMessageProgress = 1, kMessageAlert = 2, kMessageSendCrashReport = 4, kFirstDraw = 7, kMessageGameServerOperation = 8;
    public static int kMessageCriticalAlert = 6;
    /**
     * Stays 0 until jniInit returns without throwing; run() waits on it and the renderer passes
     * its state to native surface setup.
     */
    static int mGenuine = 0; // enable game loop in runtime

    @Override public void onCreate() {
        // first line!
        sApp = this;

        // sApp is assigned before this call because later steps, such as the crash dialog text and
        // the jniInit argument, read through sApp.
        super.onCreate();

        AllPinballApplication.logD("+ AllPinballApplication::onCreate()");

        File extDir = getExternalFilesDir(null);

        // The values are copied at this moment, so later changes to these fields do not reach
        // mInfo or the native layer.
        mInfo[kAPid_AppName] = mApplicationName;
        mInfo[kAPid_AppId] = mApplicationId;
        mInfo[kAPid_AppVersionName] = mVersionName;
        mInfo[kAPid_OsName] = "Android" + Build.VERSION.SDK_INT;
        mInfo[kAPid_OsVersionName] = Build.VERSION.RELEASE;
        mInfo[kAPid_DevManufacturer] = Build.MANUFACTURER; // manufacturer
        mInfo[kAPid_DevModel] = Build.MODEL; // device
        mInfo[kAPid_DevBrand] = Build.BRAND; // brand
        // ANDROID_ID, read through the base context's content resolver.
        mInfo[kAPid_DevId] = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The locale's language, e.g. "en"; the country has its own slot.
        mInfo[kAPid_Locale] = getResources().getConfiguration().locale.getLanguage();
        // getExternalFilesDir returns null when shared storage is not available, and the slot then
        // holds an empty string instead of null.
        mInfo[kAPid_ExternalDir] = (extDir != null) ? extDir.toString() : "";
        mInfo[kAPid_PackageId] = getPackageName();
        mInfo[kAPid_Country] = getCountry();

        mHandler = new AllPinballHandler();
        // The dumper receives the handler so a crash on any thread can post
        // kMessageSendCrashReport to the main thread.
        mCrashDumper = new AllPinballCrashDump(mHandler);
        Thread.setDefaultUncaughtExceptionHandler(mCrashDumper);

        // Built once and not cancelable, so the user must pick Yes or No; both choices end in
        // terminate().
        mCrashAlert = new AlertDialog.Builder(this);
        mCrashAlert.setMessage("Sorry, " + sApp.mApplicationName + " has crashed unexpectedly.\n\n"
                + "Would you like to send a crash report to the developers?\n\n"
                + "Note: Only crash and run-time environment info will be transmitted; no personal data will be sent.")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // mCrashLog was stored by the handler just before the dialog was created,
                        // so this sends the log of the crash being shown.
                        jniSendCrashReport(mCrashLog);
                        AllPinballApplication.sApp.terminate();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AllPinballApplication.sApp.terminate();
                    }
                });

        mResourceManager = new AllPinballResourceManager();
        

        AllPinballApplication.logD("AllPinballResourceManager created");

        try {
            // If this throws, mGenuine stays 0, a critical alert shows the message, and setup goes
            // on without the native layer.
            jniInit(sApp.mInfo);
            mGenuine = 1;
        } catch(RuntimeException | UnsatisfiedLinkError exc) {
            AllPinballApplication.logD("jniInit() failed: " + exc.getMessage());
            showCriticalAlert(exc.getMessage());
        }

        mTouchListener = new AllPinballTouchListener();

        AllPinballApplication.logD("AllPinballTouchListener created");

        SensorManager sensorMng = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if (sensorMng != null) {
            AllPinballAccelerometerSensorEventListener accelListener = new AllPinballAccelerometerSensorEventListener();
            boolean hasAccelerometer = false;
            List<Sensor> sensorLst = sensorMng.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // A listener is kept only if at least one accelerometer registration succeeds; with no
            // such sensor mAccelListener stays null.
            for(Sensor sensor : sensorLst)
                hasAccelerometer |= sensorMng.registerListener(accelListener, sensor, SensorManager.SENSOR_DELAY_GAME);

            if (hasAccelerometer) {
                mAccelListener = accelListener;
            } else {
                AllPinballApplication.logW("No Accelerometer sensor found");
                mAccelListener = null;
            }

            // Created only when a SensorManager exists, so mOrientationListener can stay null.
            mOrientationListener = new AllPinballOrientationListener(this);

            AllPinballApplication.logD("AllPinballOrientationListener created");

            if (mOrientationListener.canDetectOrientation())
                mOrientationListener.enable();
        }

        // The renderer constructor reinstalls mCrashDumper as the default handler, so it must come
        // after the dumper is created.
        mRenderer = new AllPinballGLRenderer();

        AllPinballApplication.logD("AllPinballGLRenderer created");

        mRenderer.setTouchListener(mTouchListener);

        if (mAccelListener != null) {
            mRenderer.setAccelListener(mAccelListener);
        }

        mGameServer = new AllPinballGameServer(this);

        // Started last so the polling loop finds mHandler and the other fields already set.
        mThread = new Thread(this);
        mThread.start();

        AllPinballApplication.logD("- AllPinballApplication::onCreate()");
    }

    public void queueActivity(String aName) {
        AllPinballApplication.logD("'"+aName+"' added to activity queue");

        mActivityQueue.add(aName);
    }

    /**
     * Takes the oldest queued name and starts it with the given activity as context. An empty
     * queue only logs an error. A name with no dot makes substring throw, and that error, like a
     * failed start, reaches the user as a critical alert through the handler.
     */
    public void bringNextActivity(Activity context) {
        if (mActivityQueue.isEmpty()) {
            AllPinballApplication.logE("mActivityQueue is empty!");
        } else {

            String aName = mActivityQueue.poll();
            if (aName != null) {
                try {
                    // truncate activity name
                    int pos = aName.lastIndexOf(".");
                    // Only used in the log; for "com.a.Game" it logs "Game" from "com.a".
                    String pName = aName.substring(0, pos);
                    AllPinballApplication.logD("starting '"+aName.substring(pos+1)+"' activity from '"+pName+"'");

                    // build activity name
                    pName = getPackageName();

                    Intent intent = new Intent();
                    // The queued name is used unchanged as the class name inside this app's own
                    // package.
                    intent.setClassName(pName, aName);
                    context.startActivity(intent);
                } catch (Exception e) {
                    mHandler.sendMessage(Message.obtain(mHandler, kMessageCriticalAlert, e.getMessage()));
                }
            }
        }
    }


    /**
     * Runs on mThread. It sleeps in 100 ms steps until jniInit has succeeded, so it waits forever
     * if that call failed, and then polls the native game state until the native side reports it
     * is exiting.
     */
    public void run() {
        while (mGenuine == 0) {
            // wait until app initialized
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // check for C++ matching events
        while (!sApp.jniIsExiting()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            // State 0 with the progress dialog visible posts a null progress, and state 1 with no
            // dialog posts "Loading..."; updateProgress then runs on the main thread.
            if (sActivity != null) {
                int gameState = sApp.jniGameState();
                if (gameState == 0 && sActivity.isProgressDialogShown()) {
                    mHandler.sendMessage(Message.obtain(mHandler, kMessageProgress, null));
                    continue;
                }
                if (gameState == 1 && !sActivity.isProgressDialogShown()) {
                    mHandler.sendMessage(Message.obtain(mHandler, kMessageProgress, "Loading..."));
                    continue;
                }
                if (gameState == 2 && !sActivity.isProgressDialogShown()) {
                    continue;
                }
            }
        }
    }

    /**
     * Stops the game server and the native layer, then kills its own process, so callers never
     * continue past this point.
     */
    public void terminate() {
        mGameServer.terminate();
        jniDestroy();

        AllPinballApplication.logD("Shooting self in head");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void restart() {
        // Has the same effect as terminate(); the renderer calls it when a frame returns -1.
        terminate();
    }

    public AllPinballAlertDialog showCriticalAlert(String text) {
        // Uses the current activity as the dialog context if there is one, otherwise the
        // application.
        ContextWrapper wrapper = AllPinballApplication.sActivity != null ? AllPinballApplication.sActivity : this;
        AllPinballAlertDialog ad = new AllPinballAlertDialog(wrapper, "Critical Error", true);
        ad.setTitle(AllPinballApplication.sApp.mApplicationName);
        ad.setMessage(text);
        ad.show();

        return ad;
    }

    /**
     * Same context choice as showCriticalAlert but with the non-critical dialog variant, and the
     * dialog is not returned.
     */
    public void showAlert(String text) {
        ContextWrapper wrapper = this;
        if (AllPinballApplication.sActivity != null)
            wrapper = AllPinballApplication.sActivity;

        AllPinballAlertDialog ad = new AllPinballAlertDialog(wrapper, "Error", false);
        ad.setTitle(AllPinballApplication.sApp.mApplicationName);
        ad.setMessage(text);
        ad.show();
    }

    /**
     * Runs on the main thread, so the dialogs and progress updates that other threads need are
     * created here.
     */
    static class AllPinballHandler extends Handler {
        @Override public void handleMessage(Message msg) {
            if (msg.what == kMessageProgress) {
                AllPinballApplication.sActivity.updateProgress((String) msg.obj);
            } else if (msg.what == kMessageAlert) {
                AllPinballApplication.sApp.showAlert((String) msg.obj);
            } else if (msg.what == kMessageCriticalAlert) {
                AllPinballApplication.sApp.showCriticalAlert((String) msg.obj);
            } else if (msg.what == kFirstDraw) {
                // nothing to do on first draw
            } else if (msg.what == kMessageGameServerOperation) {
                // Game-server work is queued by posting kMessageGameServerOperation, so
                // performOperations always runs on the main thread.
                AllPinballApplication.sApp.mGameServer.performOperations();
            } else if (msg.what == kMessageSendCrashReport) {
                // The log is stored before the dialog is created so the Yes button sends this
                // crash's report.
                AllPinballApplication.sApp.mCrashLog = (String)msg.obj;
                AlertDialog crashAlert = AllPinballApplication.sApp.mCrashAlert.create();
                crashAlert.show();
            } else {
                AllPinballApplication.logD("handleMessage(): unknown message");
            }
        }
    }

    /**
     * Called from outside the UI, and forwards to the current view; it does nothing when there is
     * no activity or surface.
     */
    public static void showKeyboard() {
        if (sActivity != null) {
            if (sActivity.mGlSurface != null)
                sActivity.mGlSurface.showKeyboard();
        }

    }

    public static void hideKeyboard() {
        if (sActivity != null) {
            if (sActivity.mGlSurface != null)
                sActivity.mGlSurface.hideKeyboard();
        }

    }

    public static void bzz() {
        if (sActivity != null) {
            if (sActivity.mGlSurface != null)
                sActivity.mGlSurface.bzz();
        }

    }

    /**
     * The URL opens in whatever app handles ACTION_VIEW, and nothing happens while no activity is
     * set.
     */
    public static void callBrowser(String urlStr) {
        if (sActivity != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            sActivity.startActivity(browserIntent);
        }
    }

    /**
     * Milliseconds since boot, leaving out time spent in deep sleep.
     */
    public static long systemUpTime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Returns 0 while no activity is set.
     */
    public static int navigationBarHeight() {
        int res = 0;

        AllPinballApplication.logD("Call navigationBarHeight()");

        if (sActivity != null) {
            res = sActivity.navigationBarHeight();
            AllPinballApplication.logD("returning sActivity.navigationBarHeight() == "+res);
        } else {
            AllPinballApplication.logD("returning 0");
        }

        return res;
    }

    public static void uiReadynessProgress(float pro) {
        if (sActivity != null) {
            sActivity.uiReadynessProgress(pro);
        }
    }

    /**
     * Prefers the SIM's ISO country code and falls back to the locale's country. The result is
     * lowercased with Locale.US so it does not change with the device language; for example "US"
     * becomes "us".
     */
    private String getCountry() {
        String ret = "";

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            ret = tm.getSimCountryIso();

        if ( ret == null || ret.isEmpty())
            ret = getResources().getConfiguration().locale.getCountry();

        if (ret != null)
            ret = ret.toLowerCase(Locale.US);

        return ret;
    }

    public native void jniHardButtonBack();
    public native void jniHardButtonMenu();
    public native void jniHardButtonHome();
    public native boolean jniIsExiting();
    public native String jniInit(String[] info);
    public native void jniDestroy();
    public native int jniGameState();
    public native void jniSendCrashReport(String log);
    public native void jniKeyInput(int unicodeChar, int keyCode, boolean shift);
    public native void jniPause();
    public native void jniResume();
}
