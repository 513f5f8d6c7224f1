// Stand-in for the in-app browser library's context helper (not served here): the context stored by
// d.g.a.d, and starting an activity from it.
package d.g.c.a;

import android.content.Context;
import android.content.Intent;

public class a {
    /** Set by d.g.a.d. */
    public static Context context;

    public static Context a() {
        return context;
    }

    /** Starts the intent's activity; it needs a new task as the context is the application's. */
    public static void b(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
