// Stand-in for the Audience Network SDK's AdSettings (not served here): holds the debugger flag.
package com.facebook.ads;

import android.content.Context;

public class AdSettings {
    /**
     * This flag field exists only in this stub.
     */
    public static boolean sdkDebuggerOn;

    public static void turnOnSDKDebugger(Context context) { sdkDebuggerOn = true; }
}
