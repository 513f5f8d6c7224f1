// Stand-in for the in-app browser library's initialiser (not served here): keeps the application
// context for d.g.c.a.a.
package d.g;

import android.content.Context;

public class a {
    public static void d(Context context) {
        d.g.c.a.a.context = context.getApplicationContext();
    }
}
