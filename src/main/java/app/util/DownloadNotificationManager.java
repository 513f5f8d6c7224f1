/*
 * Customizes Fetch's default download notifications. Every namespace resolves to the default Fetch
 * instance, and only cancelled downloads have their notification removed. The constructor
 * registers a receiver for the manager's notification action. For action types 2 and 4 that
 * receiver looks up the download, removes it from Fetch and deletes its file, then passes the
 * intent to Fetch's standard action handling. The shared lastActionTime field drops repeat
 * broadcasts.
 */
package app.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;

import java.io.File;
import java.util.Objects;

import cysania.android.activities.MainActivity;

public class DownloadNotificationManager extends DefaultFetchNotificationManager {


    @Override
    public com.tonyodev.fetch2.Fetch getFetchInstanceForNamespace(@NotNull String namespace) {
        // The namespace argument is ignored, so downloads from any namespace go through the
        // default instance.
        return com.tonyodev.fetch2.Fetch.Impl.getDefaultInstance();
    }
    public DownloadNotificationManager(@NotNull final Context context) {
        super(context);

        // Registered on the application context rather than the given one, so the receiver is not
        // tied to an activity.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long time = SystemClock.elapsedRealtime();
                // A broadcast that arrives less than 1500 ms after the last accepted one is
                // dropped entirely, including Fetch's own handling. For example, if one is
                // accepted at 10000 ms, a second at 11200 ms is ignored and one at 11600 ms
                // passes.
                if(time - lastActionTime < 1500){
                    return;//ignore the second trigger and return
                }
                lastActionTime = time;
                try {
                    int actionType = intent
                            .getIntExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", -1);
                    if (actionType == 2 || actionType == 4) {

                        final int regularDownloadId = intent
                                .getIntExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", -1);
                        // A missing namespace extra throws here. The outer catch logs it, and
                        // control still reaches the Fetch handler below.
                        final com.tonyodev.fetch2.Fetch fetch = getFetchInstanceForNamespace(Objects.requireNonNull(intent.getStringExtra("com.tonyodev.fetch2.extra.NAMESPACE")));
                        fetch.getDownload(regularDownloadId,
                                downloadObj -> {
                                    try {
                                        Objects.requireNonNull(downloadObj);
                                        String filePath = ((com.tonyodev.fetch2.Download) downloadObj).getFile();
                                        File file = new File(filePath);
                                        // The download is removed from Fetch before the file is
                                        // deleted. The catch runs the removal too, so a null
                                        // download or a failed delete still drops the entry.
                                        fetch.remove(regularDownloadId);
                                        boolean result = file.delete();
                                        if (result) {
                                            Log.d( AppHelper.TAG, " Deleted: " + file.getName());
                                        }
                                    } catch (Exception e) {
                                        if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e.toString());
                                        fetch.remove(regularDownloadId);
                                    }
                                });
                    }
                } catch (Exception ps) {
                    if (AppHelper.DEBUG) Log.d(AppHelper.TAG, ps.toString());
                }

                // Runs for every accepted broadcast, whether or not the action type matched or the
                // code above threw.
                com.tonyodev.fetch2.util.NotificationUtilsKt.onDownloadNotificationActionTriggered(context, intent, DownloadNotificationManager.this);
            }
        }, new IntentFilter(getNotificationManagerAction()));
    }
    private long lastActionTime = 0;

    @Override
    public void cancelOngoingNotifications() {
        super.cancelOngoingNotifications();
    }


    @Override
    public void updateNotification(@NotNull NotificationCompat.Builder builder, @NotNull com.tonyodev.fetch2.DownloadNotification download, @NotNull Context context) {
        // Tapping the notification opens MainActivity with "launched_from_notification" set to
        // true. The same request code, 0, is used for every download.
        builder.setOnlyAlertOnce(true);
        final Intent startIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        startIntent.putExtra("launched_from_notification", true);
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),  0, startIntent, 0));
        super.updateNotification(builder, download, context);

    }

    @Override
    public boolean shouldCancelNotification(@NotNull com.tonyodev.fetch2.DownloadNotification download) {
        // True only for status Status.CANCELLED.
        return download.getStatus() == Status.CANCELLED;
    }

    @Override
    public void notify(int groupId) {
        super.notify(groupId);
    }

    @Nullable
    @Override
    public PendingIntent getActionPendingIntent(@NotNull com.tonyodev.fetch2.DownloadNotification download, @NotNull com.tonyodev.fetch2.DownloadNotification.ActionType notificationAction) {
        return super.getActionPendingIntent(download, notificationAction);
    }
}
