/*
 * Supplies one fixed mobile browser user agent string for web requests.
 */
package app.util;

public class UserAgents {

    /**
     * A mobile browser user agent, so sites serve their mobile pages and video sources.
     */
    public static String userAgent() {
        return "Mozilla/5.0 (Linux; Android 11; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) "
                + "Chrome/96.0.4664.45 Mobile Safari/537.36";
    }
}
