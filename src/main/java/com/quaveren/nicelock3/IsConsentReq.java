package com.quaveren.nicelock3;

import android.app.Activity;

/**
 * Holds the activity; every consent method does nothing or returns false.
 */
public class IsConsentReq {
    public Activity activity;

    public IsConsentReq(Activity activity) {
        this.activity = activity;
    }

    public void initializeConsent() {
    }

    public void resetConsent() {
    }

    public boolean showResetOption() {
        return false;
    }
}
