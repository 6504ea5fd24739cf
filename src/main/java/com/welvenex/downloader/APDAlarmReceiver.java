package com.welvenex.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the downloader's retry alarm and passes its intent on unchanged to the service start
 * check.
 */
public class APDAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // this is called when the alarm is triggered - set that the service
        // should now attempt to download the file (to retry from a previous
        // failure). startDownloadServiceIfRequired will do nothing if the
        // service is already started.
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent, APDService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, this is only logged and the alarm ends without starting
            // the service.
            e.printStackTrace();
        }
    }
}
