package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the expansion downloader library's service marshaller: the client's proxy that
 * sends requests to the downloader service through its messenger.
 */
public class DownloaderServiceMarshaller {

    static final int MSG_CLIENT_UPDATED = 1;

    public static IDownloaderService CreateProxy(final Messenger msg) {
        // This proxy offers only onClientUpdated; the library's proxy also sends pause, continue
        // and abort requests.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_CLIENT_UPDATED);
                m.replyTo = clientMessenger;
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
