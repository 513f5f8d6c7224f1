// Stand-in for the download library's notification action helper (not served here): carries out
// an action button's broadcast on the namespace's manager.
package com.tonyodev.fetch2.util;

import android.content.Context;
import android.content.Intent;

import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Fetch;

public class NotificationUtilsKt {
    public static void onDownloadNotificationActionTriggered(Context context, Intent intent, DefaultFetchNotificationManager notificationManager) {
        String namespace = intent.getStringExtra(DefaultFetchNotificationManager.EXTRA_NAMESPACE);
        int id = intent.getIntExtra(DefaultFetchNotificationManager.EXTRA_DOWNLOAD_ID, -1);
        if (namespace == null || id == -1
                || !notificationManager.getNotificationManagerAction().equals(intent.getAction())) {
            return;
        }
        Fetch manager = notificationManager.getFetchInstanceForNamespace(namespace);
        switch (intent.getIntExtra(DefaultFetchNotificationManager.EXTRA_ACTION_TYPE, -1)) {
            case 0:
                manager.pause(id);
                break;
            case 1:
                manager.resume(id);
                break;
            case 2:
                manager.cancel(id);
                break;
            case 3:
                manager.retry(id);
                break;
            case 4:
                manager.delete(id);
                break;
        }
    }
}
