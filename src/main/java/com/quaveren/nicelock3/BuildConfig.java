package com.quaveren.nicelock3;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quaveren.nicelock3Paid";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "paid";
    public static final boolean SHOW_ADS = false;
    public static final int VERSION_CODE = 152;
    public static final String VERSION_NAME = "4.2.1";
}
