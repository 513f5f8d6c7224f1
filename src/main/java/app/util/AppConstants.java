/*
 * Holds the app's display name as a public static string that is not final.
 */
package app.util;

public class AppConstants {
    public static String appName = "Downly";
}
