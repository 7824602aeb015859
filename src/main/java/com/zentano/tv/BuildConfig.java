package com.zentano.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zentano.tv.qa";
    public static final String BUILD_TYPE = "sharedQa";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.4.0-qa.1";
    public static final String SHARED_PLAYER_ORIGIN = "https://tv-player.example";
}
