package com.quaveren.nicelock3;

import android.app.Activity;

/**
 * Every method is a no-op or returns false; activity is never assigned here.
 */
public class GetAdUtil {
    public Activity activity;

    public boolean showResetOption() {
        return false;
    }

    public void resetConsent() {
    }

    public void prepareAds(Activity mActivity, String status) {
    }

    public void InterShow() {
    }

    public void MainDestroying() {
    }
}
