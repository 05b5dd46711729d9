package com.google.android.vending.licensing;

/** Stand-in for the licence library's callback (see LicenseChecker): the answers of a check. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
