package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the expansion downloader library's client stub: binds the downloader service and
 * receives its messages for the client.
 */
public interface IStub {

    void connect(Context c);

    void disconnect(Context c);

    Messenger getMessenger();
}
