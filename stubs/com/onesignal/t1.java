// Stand-in for the OneSignal push SDK's entry class t1 (not served here): holds the settings.
package com.onesignal;

import android.content.Context;

public class t1 {
    public enum b0 { Notification }

    public static Context context;
    public static b0 inFocusDisplay;
    public static boolean unsubscribeWhenDisabled;
    public static boolean initialized;

    public static Builder p1(Context context) {
        t1.context = context;
        return new Builder();
    }

    public static class Builder {
        public Builder a(b0 display) {
            inFocusDisplay = display;
            return this;
        }

        public Builder c(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        /** Initialises push with these settings. */
        public void b() { initialized = true; }
    }
}
