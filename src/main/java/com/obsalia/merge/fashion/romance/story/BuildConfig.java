package com.obsalia.merge.fashion.romance.story;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obsalia.merge.fashion.romance.story";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 334;
    public static final String VERSION_NAME = "3.3.4";
    public static final boolean DEBUG = false;
}
