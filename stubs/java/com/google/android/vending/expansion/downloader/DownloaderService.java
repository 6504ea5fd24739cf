package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the expansion downloader library's service base class. Started, it runs the licence
 * check with the key and salt its subclass gives and reports its state to the client connected
 * through onClientUpdated. The licence server's stand-in always refuses, so the service ends on
 * STATE_FAILED_UNLICENSED and downloads nothing.
 */
public abstract class DownloaderService extends Service {

    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    /** The market's public key, which verifies the licence server's answers. */
    public abstract String getPublicKey();

    /** The salt that obfuscates the stored licence answer. */
    public abstract byte[] getSALT();

    /** The receiver of the retry alarm that a failed download sets (here nothing downloads). */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence server's answer holds the expansion files' addresses: a refusal ends here.
        if (!LicenseChecker.checkAccess(this, getPublicKey(), getSALT())) {
            Log.w("LVLDL", "licence refused: STATE_FAILED_UNLICENSED");
            mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
            sendState();
        }
        return START_NOT_STICKY;
    }

    /**
     * Only the state is sent to the client here, never a progress report, unlike the library's
     * service.
     */
    private void sendState() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
