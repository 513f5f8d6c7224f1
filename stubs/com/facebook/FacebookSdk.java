// Stand-in for the Facebook SDK's FacebookSdk (not served here): holds its flags.
package com.facebook;

public class FacebookSdk {
    public static boolean initialized;
    public static boolean autoLogAppEvents;
    public static boolean advertiserIdCollection;
    public static boolean autoInit;

    /** Initialises the SDK (here: marks it initialised). */
    public static void c() { initialized = true; }

    public static void E(boolean on) { autoLogAppEvents = on; }

    public static void F(boolean on) { advertiserIdCollection = on; }

    public static void G(boolean on) { autoInit = on; }
}
