package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licence library's checker (neither the library nor the licence server can
 * be had here, see README). It stands for a server that always refuses: every check answers
 * dontAllow with "not licensed", never the retry reason.
 */
public class LicenseChecker {
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public void onDestroy() {
    }
}
