/*
 * Gives the expansion-file downloader its market key, salt and retry alarm receiver. setPublicKey
 * must be called before the service asks for the key, because getPublicKey returns the static
 * field, which is null until then.
 */
package com.welvenex.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.welvenex.allpinball.AllPinballApplication;

/**
 * The app's expansion-file downloader: hands the downloader the market key set by the
 * application, the app's salt and APDAlarmReceiver for its retry alarm.
 */
public class APDService extends DownloaderService {

    private static String sPublicKey;

    public static void setPublicKey(String publicKey) {
        sPublicKey = publicKey;
    }

    @Override
    public String getPublicKey() {
        return sPublicKey;
    }

    @Override
    public byte[] getSALT() {
        // Read from the running application instance at the moment the downloader asks.
        return AllPinballApplication.sApp.mSalt;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return APDAlarmReceiver.class.getName();
    }
}
