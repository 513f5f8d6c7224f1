// Stand-in for a consent library's configuration (not served here): what the consent form describes.
package lib.consent.core;

public final class ConsentConfig {

    public static final String APP_ID = "cysania.android";
    public static final String PUBLISHER = "app publisher";
    public static final String PLATFORM = "android";
    // No location service can be reached, so the region is unknown.
    public static final String REGION = "unknown";
    public static final String LOCALE = "en";
    public static final String STORE = "play";

    private ConsentConfig() {
    }
}
