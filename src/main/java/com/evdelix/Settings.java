/*
 * Global configuration flags and defaults kept as mutable public statics, not constants, so any
 * code can change them at runtime.
 */
package com.evdelix;

public class Settings {
    public static String appVersion = "0.6.3";
    public static String adVersion = "0.7";
    public static String defaultPrefsVersion = "0.2.2";
    public static String appOS = "Android";
    public static boolean useSSL = true;
    public static boolean useHoneycomb = true;
    
    public static boolean noFooter = true;
    public static boolean defaultHasAds = true;
    public static boolean serviceAlwaysForeground = true;
    public static boolean googleAdDev = false;
    public static boolean hasOgury = false;
    public static boolean fakeGoogle = false;
    public static boolean fakeOgury = false;
    public static boolean fakeOutVideo = false;
    
    public static boolean isMyNumberAlwaysNull = false;
    public static boolean allowNullResponseToHereIAm = false;
    public static boolean isInterceptDebug = false;
    public static boolean isLogDebug = false;
    public static boolean isPrefsDebug = false;
    public static boolean alwaysRescale = false;
    public static boolean alwaysSetPreferences = false;
    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000), used by HereIAm when the interval
     * preference is DEFAULT_VALUE.
     */
    public static int defaultHereIAmJobInterval = 1000 * 60 * 60; // 1 hour
    /**
     * Computed once at class initialisation: 3,600,000 * 12 = 43,200,000 ms; a later change to
     * defaultHereIAmJobInterval does not update it.
     */
    public static int defaultHereIAmTimeout = defaultHereIAmJobInterval * 12;  // 12 hours
    static long recentTimeout = 5 * 60 * 1000;
    static long delayConnect;
    public static long feedbackTimeout = 60 * 1000;    
}
