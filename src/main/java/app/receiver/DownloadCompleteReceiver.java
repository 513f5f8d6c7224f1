/*
 * Shows a bottom dialog sheet offering to play a file when a broadcast with the download-complete
 * action arrives. onReceive checks the action and reads the "filePath" extra, then
 * showDownloadComplete checks the file and builds the sheet. The sheet is shown on, and the player
 * is started from, the Activity given at construction.
 */
package app.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.marcoscg.dialogsheet.DialogSheet;

import java.io.File;

import app.util.AppHelper;

import cysania.android.R;
import cysania.android.activities.VideoPlayerActivity;

/**
 * Clase para mostrar el "bottomDialogSheet" de "Descarga completa".
 */

public class DownloadCompleteReceiver extends BroadcastReceiver {

    /**
     * Holds the most recently built sheet. Each accepted broadcast replaces it, so dismissDialog
     * closes only the latest sheet.
     */
    DialogSheet dialog;
    Activity activity;
    public DownloadCompleteReceiver(Activity mActivity) {
        activity = mActivity;
    }


    private void dismissDialog(View v) {
        dialog.dismiss();
    }

    private void showDownloadComplete(final Activity activity, final String pathConFileName) {
        try {
            final File file = new File(pathConFileName);
            // Verificar que exista el archivo
            if (!file.exists() || file.length() == 0L) {
                return;
            }
            // The name shown is everything after the last separator, so "/a/b/clip.mp4" gives
            // "clip.mp4". A path with no separator gives index 0 and the whole string.
            final int filename_start = pathConFileName.lastIndexOf(File.separator) + 1;
            final String nombre_archivo = pathConFileName.substring(filename_start);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(nombre_archivo);
            sb2.append(" ");
            sb2.append(activity.getString(R.string.finished_downloading));
            dialog = new DialogSheet(activity, true);
            dialog.setTitle(activity.getString(R.string.Play));
            dialog.setMessage(sb2);
            dialog.setPositiveButton(activity.getString(R.string.Play), v -> {

                final Intent intent = new Intent(activity, VideoPlayerActivity.class);
                intent.putExtra("sd_videoUrl", pathConFileName);
                intent.putExtra("transmitido", false);
                activity.startActivity(intent);
            });
            dialog.setPositiveButtonColorRes(R.color.primary_dark);
            dialog.setNegativeButton("No", this::dismissDialog);
            dialog.setNegativeButtonColorRes(R.color.primary_dark);
            // Skipped when the activity is finishing, so no window is attached to an activity
            // being torn down.
            if (!activity.isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e.toString());
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals(AppHelper.ACTION_DOWNLOAD_COMPLETE)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A null "filePath" makes new File throw inside showDownloadComplete, and that
                    // method's catch logs the error only in debug builds.
                    showDownloadComplete(activity, bundle.getString("filePath"));
                }
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e.toString());
        }
    }
}
