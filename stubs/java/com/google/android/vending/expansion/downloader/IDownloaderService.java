package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the expansion downloader library's service interface, as the client's proxy
 * offers it.
 */
public interface IDownloaderService {

    /** Makes the service send its state and progress to this client messenger. */
    void onClientUpdated(Messenger clientMessenger);
}
