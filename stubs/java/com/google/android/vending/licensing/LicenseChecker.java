package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play Store's licence server, as the licence check asks it: it always refuses,
 * whatever package, key and salt the check brings.
 */
public class LicenseChecker {

    /** Whether the licence server allows this install of the app: never. */
    public static boolean checkAccess(Context context, String publicKey, byte[] salt) {
        // Always false, whatever the input; the library's checker asks the server asynchronously
        // and answers through a callback.
        return false;
    }
}
