// Stand-in for the download library's notification manager (not served here): one notification
// per download, with action buttons that broadcast getNotificationManagerAction().
package d.i.a;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class d_2 {
    public static final String EXTRA_ACTION_TYPE = "com.tonyodev.fetch2.extra.ACTION_TYPE";
    public static final String EXTRA_DOWNLOAD_ID = "com.tonyodev.fetch2.extra.DOWNLOAD_ID";
    public static final String EXTRA_NAMESPACE = "com.tonyodev.fetch2.extra.NAMESPACE";
    private static final String CHANNEL = "downloads";
    private static final String GROUP = "downloads_group_";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final Context context;
    private final String action;
    private final NotificationManagerCompat manager;
    /** Shown notification id -> group (main thread only). */
    private final Map<Integer, Integer> shown = new HashMap<>();

    public d_2(Context context) {
        this.context = context.getApplicationContext();
        action = this.context.getPackageName() + ".DOWNLOAD_NOTIFICATION_ACTION_" + COUNT.incrementAndGet();
        manager = NotificationManagerCompat.from(this.context);
        if (Build.VERSION.SDK_INT >= 26) {
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** The manager serving the namespace. */
    public abstract j_2 a(String namespace);

    public String getNotificationManagerAction() {
        return action;
    }

    /** Shows, updates or cancels the download's notification (called by the manager, main thread). */
    void post(f_2 d) {
        if (d.status == a0.REMOVED || d.status == a0.DELETED || r(d)) {
            manager.cancel(d.id);
            shown.remove(d.id);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL);
            u(builder, d, context);
            manager.notify(d.id, builder.build());
            shown.put(d.id, d.group);
        }
        p(d.group);
    }

    /** Cancels every notification this manager showed. */
    public void c() {
        for (Map.Entry<Integer, Integer> e : shown.entrySet()) {
            manager.cancel(e.getKey());
            manager.cancel(GROUP, e.getValue());
        }
        shown.clear();
    }

    /** Fills the builder: file name, status text, progress and the status's action buttons. */
    public void u(NotificationCompat.Builder builder, f_2 d, Context context) {
        a0 s = d.status;
        boolean active = s == a0.QUEUED || s == a0.DOWNLOADING;
        int progress = d.progress();
        String text = s == a0.DOWNLOADING ? (progress >= 0 ? progress + "%" : d.downloaded / 1024 + " KB")
                : s == a0.COMPLETED ? "Download complete" : s == a0.PAUSED ? "Paused"
                : s == a0.FAILED ? "Download failed" : s == a0.CANCELLED ? "Cancelled" : "Queued";
        builder.setSmallIcon(active ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentTitle(d.title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .setAutoCancel(s == a0.COMPLETED)
                .setGroup(GROUP + d.group);
        if (active) {
            builder.setProgress(100, Math.max(progress, 0), progress < 0);
        }
        f_2.a[] actions = active ? new f_2.a[]{f_2.a.PAUSE, f_2.a.CANCEL}
                : s == a0.PAUSED ? new f_2.a[]{f_2.a.RESUME, f_2.a.CANCEL}
                : s == a0.FAILED || s == a0.CANCELLED ? new f_2.a[]{f_2.a.RETRY, f_2.a.DELETE}
                : new f_2.a[]{f_2.a.DELETE};
        for (f_2.a type : actions) {
            PendingIntent intent = f(d, type);
            if (intent != null) {
                String name = type.name();
                builder.addAction(0, name.charAt(0) + name.substring(1).toLowerCase(), intent);
            }
        }
    }

    /** True: cancel the download's notification instead of showing it. */
    public boolean r(f_2 d) {
        return d.status == a0.CANCELLED;
    }

    /** Shows the group's summary while it has notifications, else cancels it. */
    public void p(int groupId) {
        int count = 0;
        for (int group : shown.values()) {
            count += group == groupId ? 1 : 0;
        }
        if (count == 0) {
            manager.cancel(GROUP, groupId);
        } else {
            manager.notify(GROUP, groupId, new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(count + " downloads")
                    .setOnlyAlertOnce(true)
                    .setGroup(GROUP + groupId)
                    .setGroupSummary(true)
                    .build());
        }
    }

    /** The broadcast for an action button. */
    public PendingIntent f(f_2 d, f_2.a type) {
        Intent intent = new Intent(action)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ACTION_TYPE, type.code)
                .putExtra(EXTRA_DOWNLOAD_ID, d.id)
                .putExtra(EXTRA_NAMESPACE, d.namespace);
        return PendingIntent.getBroadcast(context, d.id * 8 + type.code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
