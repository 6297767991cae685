package com.garlenex.fourSecure;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garlenex.homeportal.us";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "us";
    public static final int VERSION_CODE = 116;
    public static final String VERSION_NAME = "1.8.57.8";
}
