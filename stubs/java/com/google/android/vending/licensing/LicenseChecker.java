package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Google Play licence server, which can't be had here: every check is refused
 * (NOT_LICENSED, 0x231). Nothing can make it allow.
 */
public class LicenseChecker {
    public LicenseChecker(Context context, l policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(0x231);
    }
}
