// Stand-in for the download library's notification manager (not served here): one notification
// per download, with action buttons that broadcast getNotificationManagerAction().
package com.tonyodev.fetch2;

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

import com.tonyodev.fetch2.DownloadNotification.ActionType;

public abstract class DefaultFetchNotificationManager {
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

    public DefaultFetchNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        action = this.context.getPackageName() + ".DOWNLOAD_NOTIFICATION_ACTION_" + COUNT.incrementAndGet();
        manager = NotificationManagerCompat.from(this.context);
        if (Build.VERSION.SDK_INT >= 26) {
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** The manager serving the namespace. */
    public abstract Fetch getFetchInstanceForNamespace(String namespace);

    public String getNotificationManagerAction() {
        return action;
    }

    /** Shows, updates or cancels the download's notification (called by the manager, main thread). */
    void post(DownloadNotification d) {
        if (d.status == Status.REMOVED || d.status == Status.DELETED || shouldCancelNotification(d)) {
            manager.cancel(d.id);
            shown.remove(d.id);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL);
            updateNotification(builder, d, context);
            manager.notify(d.id, builder.build());
            shown.put(d.id, d.group);
        }
        notify(d.group);
    }

    /** Cancels every notification this manager showed. */
    public void cancelOngoingNotifications() {
        for (Map.Entry<Integer, Integer> e : shown.entrySet()) {
            manager.cancel(e.getKey());
            manager.cancel(GROUP, e.getValue());
        }
        shown.clear();
    }

    /** Fills the builder: file name, status text, progress and the status's action buttons. */
    public void updateNotification(NotificationCompat.Builder builder, DownloadNotification d, Context context) {
        Status s = d.status;
        boolean active = s == Status.QUEUED || s == Status.DOWNLOADING;
        int progress = d.progress();
        // While downloading, this shows a percentage, or kilobytes when progress() is negative.
        // Fetch's own manager shows the time left instead.
        String text = s == Status.DOWNLOADING ? (progress >= 0 ? progress + "%" : d.downloaded / 1024 + " KB")
                : s == Status.COMPLETED ? "Download complete" : s == Status.PAUSED ? "Paused"
                : s == Status.FAILED ? "Download failed" : s == Status.CANCELLED ? "Cancelled" : "Queued";
        builder.setSmallIcon(active ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentTitle(d.title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .setAutoCancel(s == Status.COMPLETED)
                .setGroup(GROUP + d.group);
        if (active) {
            builder.setProgress(100, Math.max(progress, 0), progress < 0);
        }
        ActionType[] actions = active ? new ActionType[]{ActionType.PAUSE, ActionType.CANCEL}
                : s == Status.PAUSED ? new ActionType[]{ActionType.RESUME, ActionType.CANCEL}
                : s == Status.FAILED || s == Status.CANCELLED ? new ActionType[]{ActionType.RETRY, ActionType.DELETE}
                : new ActionType[]{ActionType.DELETE};
        for (ActionType type : actions) {
            PendingIntent intent = getActionPendingIntent(d, type);
            if (intent != null) {
                String name = type.name();
                builder.addAction(0, name.charAt(0) + name.substring(1).toLowerCase(), intent);
            }
        }
    }

    /** True: cancel the download's notification instead of showing it. */
    public boolean shouldCancelNotification(DownloadNotification d) {
        return d.status == Status.CANCELLED;
    }

    /** Shows the group's summary while it has notifications, else cancels it. */
    public void notify(int groupId) {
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
    public PendingIntent getActionPendingIntent(DownloadNotification d, ActionType type) {
        Intent intent = new Intent(action)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ACTION_TYPE, type.code)
                .putExtra(EXTRA_DOWNLOAD_ID, d.id)
                .putExtra(EXTRA_NAMESPACE, d.namespace);
        return PendingIntent.getBroadcast(context, d.id * 8 + type.code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
