package cysania.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;

import okhttp3.OkHttpClient;

import java.io.File;

import app.util.AppHelper;
import app.util.DownloadNotificationManager;
import app.util.FetchConfig;
import app.util.IntentHelper;
import app.util.MediaScanner;

import cysania.android.R;
import cysania.android.activities.SplashScreenActivity;
import cysania.android.app.AppClass;

/**
 * Foreground service: each start intent carries a "url" extra, and the service stops itself once
 * no downloads are active.
 */
public class ServicioDescargas extends Service {
    Fetch downloadManager;

    /**
     * A redelivered start must not repeat work already in progress: active downloads are handed to
     * requeueActiveDownloads, and otherwise the URL is started again or the service stops.
     */
    private void handleStart(String url, Boolean hasActive) {
        if(hasActive) {
            downloadManager.requeueActiveDownloads();
        } else {
            if(url == null) {
                stopService();
            } else {
                startDownload(url);
            }
        }
    }

    private void onDownloadFailed(Error error) {
        checkActiveDownloads();
    }

    /**
     * Stops only when the manager reports no active downloads.
     */
    private void stopIfInactive(Boolean hasActive) {
        System.out.println("ServicioDescargas: hasActive? " + hasActive);
        if (!hasActive) {
            stopService();

        }
    }

    // Optional far devices with SDK=>26
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createChannel() {
        // A fixed id, so repeated calls update the same channel instead of creating new ones.
        String channelId = "79998";
        String channelName = getString(R.string.app_name);
        String description = getString(R.string.downloading);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
        // Returns the id even if no NotificationManager was found and the channel was not
        // registered.
        return mChannel.getId();
    }

    /**
     * Files go to public Downloads/<packageName>/<currentTimeMillis>.mp4, so two requests in the
     * same millisecond get the same path.
     */
    private void startDownload(String url) {
        File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + File.separator + AppClass.packageName);

        if (!root.exists()) {
            // A failed mkdir is not handled; the request is still queued.
            if (root.mkdir())
                Log.d(AppHelper.TAG, "Directory created");
        }

        Request request = new Request(url, root.getPath() + File.separator + System.currentTimeMillis() + ".mp4");
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.setAutoRetryMaxAttempts(10);
        int id = 789987;
        request.setGroupId(id);

        // Success is ignored here; on failure, checkActiveDownloads may stop the service.
        downloadManager.enqueue(request, fetchResult -> { }, error -> onDownloadFailed(error));

    }

    private void startForegroundNotification(String body) {
        if (AppHelper.DEBUG) {
            Log.d(AppHelper.TAG, "Servicio iniciado");
        }
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = new Notification
                .Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Condition for Android Oreo to present a notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification without a channel is not shown.
            String id = createChannel();
            builder.setChannelId(id);
        }

        Notification notification = builder.build();
        // The id must be nonzero for startForeground.
        startForeground(467232423, notification);

    }

    /**
     * Only called while downloadManager is null, so downloadListener is registered once per
     * service instance; onDestroy removes it.
     */
    public void initDownloader() {

        // download manager
        FetchConfiguration.Builder fetchConfigurationBuilder = new FetchConfiguration.Builder(this);
        fetchConfigurationBuilder.enableAutoStart(true);
        fetchConfigurationBuilder.enableRetryOnNetworkGain(true);
        fetchConfigurationBuilder.setDownloadConcurrentLimit(4);
        fetchConfigurationBuilder.setGlobalNetworkType(NetworkType.ALL);
        fetchConfigurationBuilder.setNotificationManager(new DownloadNotificationManager(this));
        fetchConfigurationBuilder.setNamespace("cysania");
        fetchConfigurationBuilder.setInternetAccessUrlCheck("https://m.facebook.com");
        // HTTP client used by the downloader
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient().newBuilder();
        okHttpBuilder.followRedirects(true);
        okHttpBuilder.followSslRedirects(true);
        okHttpBuilder.retryOnConnectionFailure(true);
        fetchConfigurationBuilder.setHttpDownloader(new FetchConfig(okHttpBuilder.build(), com.tonyodev.fetch2core.Downloader.FileDownloaderType.PARALLEL));
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfigurationBuilder.build());
        downloadManager = Fetch.Impl.getDefaultInstance();
        downloadManager.addListener(downloadListener);

    }

    public void stopService() {
        if (AppHelper.DEBUG) {
            Log.d(AppHelper.TAG, " Servicio detenido");
        }
        stopForeground(true);
        stopSelf();
    }

    public void checkActiveDownloads() {
        downloadManager.hasActiveDownloads(true,
                (hasActive) -> stopIfInactive(hasActive));
    }

    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground in onCreate, before any start command is handled.
        startForegroundNotification(getString(R.string.downloading));
    }

    @Override
    public void onDestroy() {
        // Null if the service is destroyed before any start command initialised the downloader.
        if (downloadManager != null) {
            downloadManager.removeListener(downloadListener);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String url = intent.getStringExtra("url");

        if (url != null) {
            // "-1" or an empty URL is a stop request and returns the default result instead of
            // asking for redelivery.
            if (url.equals("-1") || url.isEmpty()) {
                stopService();
                return super.onStartCommand(intent, flags, startId);
            }
        }

        if (downloadManager == null) {
            initDownloader();
        }

        // 1 equals START_FLAG_REDELIVERY: the system is resending an intent after the process was
        // killed.
        if (flags == START_FLAG_REDELIVERY) {

            downloadManager.hasActiveDownloads(true,
                    (hasActive) -> handleStart(url, hasActive));


        } else {
            if (url != null) {
                startDownload(url);
            } else {
                System.out.println("El servicio recibio una url nula");
                stopService();
            }

        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which takes the flags == 1 path.
        return START_REDELIVER_INTENT;
    }

    /**
     * Listener para la descarga de videos
     * Escucha ciclo de vida descarga
     */
    FetchListener downloadListener = new AbstractFetchListener() {

        @Override
        public void onPaused(Download fetchDownload) {
            super.onPaused(fetchDownload);
        }

        @Override
        public void onAdded(Download fetchDownload) {
            super.onAdded(fetchDownload);
        }

        @Override
        public void onDeleted(Download fetchDownload) {
            super.onDeleted(fetchDownload);
        }

        @Override
        public void onError(Download fetchDownload, Error error, Throwable throwable) {
            super.onError(fetchDownload, error, throwable);
            // Errors are caught so a failure here does not escape the listener; the service then
            // stops if nothing else is active.
            try {
                downloadManager.remove(fetchDownload.getId());

                checkActiveDownloads();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompleted(Download fetchDownload) {
            super.onCompleted(fetchDownload);
            try {

                // On completion, the file is scanned, added to the gallery and announced through a
                // local broadcast with "filePath", and the service stops if this was the last
                // active download.
                MediaScanner.scanMedia(ServicioDescargas.this, fetchDownload.getFile());

                Intent mIntent = new Intent(AppHelper.ACTION_DOWNLOAD_COMPLETE);
                mIntent.putExtra("filePath", fetchDownload.getFile());
                IntentHelper.addToGallery(getApplicationContext(), fetchDownload.getFile());
                LocalBroadcastManager.getInstance(ServicioDescargas.this).sendBroadcast(mIntent);

                checkActiveDownloads();

            } catch (Exception e) {
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
        }
    };
}
