package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Stand-in for the expansion downloader library's client marshaller: the check that starts the
 * downloader service when the main expansion file is missing, and the client stub that binds the
 * service and passes its messages to the client.
 */
public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final String EXTRA_PENDING_INTENT = "EPI";

    /** Starts the service with the intent that brings back the activity from its notification. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return start(context, new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
    }

    /** Starts the service again with what the retry alarm's intent carries. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return start(context, new Intent(context, serviceClass).putExtras(notificationClient));
    }

    /**
     * Only the main expansion file named after the current version code is looked for here, and
     * only NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED comes back, unlike the library, which
     * consults its download database and can also return LVL_CHECK_REQUIRED.
     */
    private static int start(Context context, Intent serviceIntent) throws NameNotFoundException {
        String pkg = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main."
                + versionCode + "." + pkg + ".obb");
        if (main.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(serviceIntent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only state changes reach the client in this stub; the library's stub also
                    // passes progress messages on to onDownloadProgress.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Android reports a service that gives no binder through onNullBinding, not here.
                    if (service != null) {
                        client.onServiceConnected(new Messenger(service));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // Binding does not create the service: only the start check does.
            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, 0);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }
}
