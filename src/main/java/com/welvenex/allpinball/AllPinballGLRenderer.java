/*
 * Drives the native engine from GLSurfaceView's render thread. Surface creation passes screen
 * size, average dpi and the jniInit success flag to native setup, and only when that succeeds do
 * the later size changes and frames reach native code. Each frame flushes pending touches,
 * measures the time since the previous frame and lets the native return code end the process.
 * Native errors go to the application's main-thread handler as critical alerts.
 */
package com.welvenex.allpinball;

import android.opengl.GLSurfaceView;
import android.os.Message;
import android.util.DisplayMetrics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AllPinballGLRenderer implements GLSurfaceView.Renderer {
    private AllPinballTouchListener mTouchListener;
    private AllPinballAccelerometerSensorEventListener mAccelListener;
    private AllPinballActivity mActivity;
    private AllPinballAlertDialog mAlertDialog;

    private boolean mES20 = false;

    private long mFPS = 60;
    /**
     * Set at construction, so the first frame's delta covers the time since the renderer was
     * built; built at 10.0 s and first drawn at 12.5 s, it is 2.5.
     */
    private double mOldTime = System.currentTimeMillis() / 1000.0;
    private double mAvrFrameTime = 0.0;
    private double mAvrDelta = 0;
    private boolean mSurfaceInitialized = false;
    private boolean mFirstDraw = true;

    public void setActivity(AllPinballActivity activity) {
        mActivity = activity;
    }

    /**
     * Reinstalls the application's crash dumper as the default handler, so sApp must already hold
     * it.
     */
    public AllPinballGLRenderer() {
        Thread.setDefaultUncaughtExceptionHandler(AllPinballApplication.sApp.mCrashDumper);
    }

    private native void jniOnSurfaceCreated(boolean useES20, boolean licenseGenuine, int width, int height, float dpi);
    private native void jniOnSurfaceChanged(int width, int height, float dpi);
    private native int jniOnDrawFrame(float deltaTimeInSeconds);

    /**
     * setActivity must have been called first because the display metrics come from mActivity. If
     * native setup throws, mSurfaceInitialized stays false and both size changes and frames are
     * ignored.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mES20 = false; // default

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Average of the horizontal and vertical densities; 400 and 402 give 401.
        float dpi = (dm.xdpi + dm.ydpi)/2.0f;
        try {
            jniOnSurfaceCreated(mES20, AllPinballApplication.mGenuine == 1, dm.widthPixels, dm.heightPixels, dpi);
            mSurfaceInitialized = true;
        } catch(Exception | UnsatisfiedLinkError exc) {
            AllPinballApplication.sApp.mHandler.sendMessage(Message.obtain(AllPinballApplication.sApp.mHandler, AllPinballApplication.kMessageCriticalAlert, exc.getMessage()));
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (mSurfaceInitialized) {
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float dpi = (dm.xdpi + dm.ydpi)/2.0f;

            jniOnSurfaceChanged(width, height, dpi);
        }
    }

    public void onDrawFrame(GL10 gl) {
        if (mSurfaceInitialized) {
            if (mFirstDraw == true) {
                // Posted once; the handler takes no action for this message.
                AllPinballApplication.sApp.mHandler.sendMessage(Message.obtain(AllPinballApplication.sApp.mHandler, AllPinballApplication.kFirstDraw));
                mFirstDraw = false;
            }

            double beforeTime = System.currentTimeMillis() / 1000.0;
            double dirtyTime = beforeTime - mOldTime;
            mOldTime = beforeTime;

            // Touches gathered since the last frame are flushed before the native frame runs.
            if (mTouchListener != null)
                mTouchListener.flushTouchList();

            float deltaTime = (float)(dirtyTime);

            try {
                int rc = jniOnDrawFrame(deltaTime);

                // A return of 0 ends the process and -1 calls restart(); any other value just
                // continues.
                if (rc == 0) {
                    AllPinballApplication.sApp.terminate();
                } else if (rc == -1) {
                    AllPinballApplication.sApp.restart();
                }
            } catch(Exception | UnsatisfiedLinkError exc) {
                // Dialogs cannot be shown from the render thread, so the error text goes to the
                // main-thread handler.
                AllPinballApplication.sApp.mHandler.sendMessage(Message.obtain(AllPinballApplication.sApp.mHandler, AllPinballApplication.kMessageCriticalAlert, exc.getMessage()));
            }
        }
    }

    public void setTouchListener(AllPinballTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    public void setAccelListener(AllPinballAccelerometerSensorEventListener accelListener) {
        mAccelListener = accelListener;
    }
}
