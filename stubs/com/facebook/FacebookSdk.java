// Stand-in for the Facebook SDK's FacebookSdk (not served here): holds its flags.
package com.facebook;

public class FacebookSdk {
    /**
     * Public flags replace the SDK's getters, such as isInitialized.
     */
    public static boolean initialized;
    public static boolean autoLogAppEvents;
    public static boolean advertiserIdCollection;
    public static boolean autoInit;

    /** Initialises the SDK (here: marks it initialised). */
    public static void fullyInitialize() { initialized = true; }

    public static void setAutoLogAppEventsEnabled(boolean on) { autoLogAppEvents = on; }

    public static void setAdvertiserIDCollectionEnabled(boolean on) { advertiserIdCollection = on; }

    public static void setAutoInitEnabled(boolean on) { autoInit = on; }
}
