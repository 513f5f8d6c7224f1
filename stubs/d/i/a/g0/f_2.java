// Stand-in for the download library's notification action helper (not served here): carries out
// an action button's broadcast on the namespace's manager.
package d.i.a.g0;

import android.content.Context;
import android.content.Intent;

import d.i.a.d_2;
import d.i.a.j_2;

public class f_2 {
    public static void a(Context context, Intent intent, d_2 notificationManager) {
        String namespace = intent.getStringExtra(d_2.EXTRA_NAMESPACE);
        int id = intent.getIntExtra(d_2.EXTRA_DOWNLOAD_ID, -1);
        if (namespace == null || id == -1
                || !notificationManager.getNotificationManagerAction().equals(intent.getAction())) {
            return;
        }
        j_2 manager = notificationManager.a(namespace);
        switch (intent.getIntExtra(d_2.EXTRA_ACTION_TYPE, -1)) {
            case 0:
                manager.z(id);
                break;
            case 1:
                manager.I(id);
                break;
            case 2:
                manager.cancel(id);
                break;
            case 3:
                manager.C(id);
                break;
            case 4:
                manager.remove(id);
                break;
        }
    }
}
