// Stand-in for the Facebook SDK's AppEventsLogger (not served here): remembers the activated app.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static Application activatedApp;

    /**
     * Only records it; logs nothing.
     */
    public static void activateApp(Application application) { activatedApp = application; }
}
