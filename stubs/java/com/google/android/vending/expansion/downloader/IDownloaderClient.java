package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the expansion downloader library's client interface: what the downloader service
 * tells the activity through the client stub.
 */
public interface IDownloaderClient {

    /** Started or connected, nothing checked yet. */
    int STATE_IDLE = 1;
    /** The licence server refused this install: nothing is downloaded. */
    int STATE_FAILED_UNLICENSED = 15;

    /** The stub reached the service; the messenger talks to it (wrap it with CreateProxy). */
    void onServiceConnected(Messenger m);

    /**
     * Only the idle and unlicensed states exist in this stub; the library defines many more.
     */
    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
