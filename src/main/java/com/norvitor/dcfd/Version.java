/*
 * Holds app-wide constants: build flags, API level codes, a MessageFormat-style market URL pattern
 * with one {0} slot, the package name that SettingsActivity compares against, and a log tag.
 */
package com.norvitor.dcfd;

import android.os.Build;

public class Version {
    public static final boolean DEBUG = false;
    public static final boolean SCREEN_SHOT = false;
    public static final String SCREEN_SHOT_ACCOUNTS = "('user1@accounts.example', 'user2@accounts.example', 'user3@accounts.example', 'phone@accounts.example')";
    public static final int ICS_VER = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final int HONEYCOMB_VER = Build.VERSION_CODES.HONEYCOMB;
    public static final String MARKET_URL = "market://details?id={0}";
    public static final String PAID_VERSION_PACKAGE_NAME = "com.holyhog.dcfdpro";
    public static final String LOG_TAG = "DCFD";

    public static void sleep(int millis) {
    }
}
