// Stand-in for the OneSignal push SDK's entry class (not served here): holds the settings.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public static Context context;
    public static OSInFocusDisplayOption inFocusDisplay;
    public static boolean unsubscribeWhenDisabled;
    public static boolean initialized;

    public static Builder startInit(Context context) {
        OneSignal.context = context;
        return new Builder();
    }

    /**
     * init() here only sets the initialized flag, where the real SDK registers the device for
     * push.
     */
    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption display) {
            inFocusDisplay = display;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            unsubscribeWhenDisabled = unsubscribe;
            return this;
        }

        /** Initialises push with these settings. */
        public void init() { initialized = true; }
    }
}
