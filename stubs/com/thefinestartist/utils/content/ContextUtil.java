// Stand-in for the in-app browser library's context helper ContextUtil (not served here): the context
// stored by Base.initialize, and starting an activity from it.
package com.thefinestartist.utils.content;

import android.content.Context;
import android.content.Intent;

public class ContextUtil {
    /** Set by Base.initialize. */
    public static Context context;

    public static Context getContext() {
        return context;
    }

    /** Starts the intent's activity; it needs a new task as the context is the application's. */
    public static void startActivity(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
