/*
 * Takes a video page link from the text box, the clipboard or a shared intent, and checks it
 * against a fixed list of host substrings. It posts the link to a video-info API with Volley and
 * shows a bottom sheet with the title, thumbnail and SD/HD options from the reply. Choosing an
 * option, after an interstitial ad when one is loaded, starts ServicioDescargas with that link.
 * The Fetch default instance runs the downloads, and its events for group 789987 keep
 * DownloadListAdapter and the empty-list text in step. sdUrl and hdUrl carry the chosen links from
 * the reply until the sheet closes, and lastClickTime debounces the buttons; onViewCreated must
 * run first because it builds the adapter, dialogs and ads the rest uses.
 */
package app.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.thefinestartist.utils.content.ContextUtil;

import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.adapter.DownloadListAdapter;
import app.listener.DownloadListener;
import app.util.AppHelper;
import app.util.IntentHelper;
import app.util.MediaScanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cysania.android.R;
import cysania.android.activities.ActividadAyuda;
import cysania.android.activities.MainActivity;
import cysania.android.activities.VideoPlayerActivity;
import cysania.android.service.ServicioDescargas;

/**
 * Main video list fragment.
 */
public class UrlDownloaderFragment extends BrowserBase implements DownloadListener {
    /**
     * Loaded from the asset in onViewCreated before createDownloadSheet runs, so the sheet's text
     * views get this font rather than null.
     */
    Typeface typeface;
    /**
     * sdUrl and hdUrl are set only by a RESULT reply and read by the SD, HD and watch actions.
     * Every close path sets both to null, so links from one lookup are not offered after its sheet
     * is closed.
     */
    public String sdUrl = null;
    public String hdUrl = null;
    /**
     * Opened in onViewCreated from the GDPR preference file and read only by onCreateOptionsMenu.
     */
    SharedPreferences preferences;
    MenuItem resetConsentItem;

    // The video-info API; runs and tests point it at a local server through this system property.
    String apiBaseUrl = System.getProperty("cysania.apiBaseUrl", "https://site.example/Api/v1/");

    /**
     * A new queue is created for every lookup in startVideoInfoRequest; this field holds only the
     * latest one.
     */
    RequestQueue requestQueue;
    StringRequest videoInfoRequest;
    /**
     * Holds whichever array the last reply was read from: ERROR, ERROR_PARAMETER or RESULT.
     */
    JSONArray errorArray;

    /**
     * First holds the whole parsed reply, then is overwritten with the first element of the chosen
     * array.
     */
    JSONObject responseObject;

    /**
     * Shared by the download and paste buttons for a 2000 ms debounce. The error and retry
     * handlers reset it to 0 so the next press passes at once.
     */
    private long lastClickTime = 0;

    TextView titleTextView;
    TextView hdDownloadText;
    TextView sdDownloadText;
    TextView watchText;
    ImageView thumbnailImage;
    /**
     * Created in onViewCreated with this fragment as its DownloadListener, so its row actions come
     * back to onStarted, onCompleted and the other overrides below.
     */
    private DownloadListAdapter downloadAdapter;
    private LinearLayout masterLayout;
    private com.marcoscg.dialogsheet.DialogSheet downloadSheet;
    /**
     * Assigned in onCreateView and again in onViewCreated, both times to Fetch's default instance.
     */
    private Fetch downloadManager;
    private TextInputEditText urlEditText;
    private RecyclerView videoRecyclerView;
    private AlertDialog errorDialog;
    private KProgressHUD progressDialog;
    private InterstitialAd interstitialAd;
    private TextView emptyTextView;
    private AdView adView;
    /**
     * Thread started in each onResume to run the missing-file check; a previous one still alive is
     * interrupted first.
     */
    private Thread downloadThread;
    /**
     * Shown when the Volley request fails and offers to open the website or to try again.
     */
    private AlertDialog webVersionDialog;

    /**
     * Registered in onViewCreated and removed in onDestroy; each event refreshes the matching
     * adapter row and several also refresh the empty-list text.
     */
    private final FetchListener downloadListener = new com.tonyodev.fetch2.AbstractFetchListener() {
        @Override
        public void onPaused(Download downloadInfo) {
            // Events that carry no byte counts pass progress -1 and total 0. Only onProgress() passes real
            // values.
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
            // INVISIBLE keeps the text's space in the layout; the text is VISIBLE only when the
            // adapter holds zero rows.
            if (downloadAdapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }

            // hasActiveDownloads() decides here. When it reports false, the service is started with the "-1" marker
            // instead of a URL.
            downloadManager.hasActiveDownloads(true, (running) -> {
                if (!running) {
                    // The check runs inside an asynchronous callback, so the activity may be gone
                    // or finishing by then; in that case no service is started.
                    if (activity == null || activity.isFinishing())
                        return;
                    Intent intent = new Intent(activity.getApplicationContext(), ServicioDescargas.class);
                    intent.putExtra("url", "-1");
                    // From API 26 a background start must use startForegroundService; older
                    // releases use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.getApplicationContext().startForegroundService(intent);
                    } else
                        activity.getApplicationContext().startService(intent);

                }
            });
        }

        @Override
        public void onAdded(Download downloadInfo) {
            // The new download is added before the count check, so the first added item hides the
            // empty text.
            downloadAdapter.addItem(downloadInfo);

            if (downloadAdapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }


            // The tab badge is shown only while the fragment still has an activity.
            if (activity != null)
                activity.showTabBadge();

            // new Handler() binds to the looper of the thread running onAdded, and scrollToTop
            // runs 200 ms later rather than inside this callback.
            new Handler().postDelayed(this::scrollToTop, 200);
        }

        @Override
        public void onError(Download downloadInfo, Error error,
                      Throwable throwable) {
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onQueued(Download downloadInfo,
                      boolean paused) {
            // Unlike onPaused, the empty text is refreshed before the row is updated.
            if (downloadAdapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onCompleted(Download downloadInfo) {
            if (activity != null) {
                // The media scan and gallery insert need a context, so they are skipped when the
                // activity is null; the row update below still runs.
                MediaScanner.scanMedia(activity.getApplicationContext(), downloadInfo.getFile());
                IntentHelper.addToGallery(ContextUtil.getContext(), downloadInfo.getFile());
            }
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onResumed(Download downloadInfo) {
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onCancelled(Download downloadInfo) {
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onProgress(Download downloadInfo, long progress,
                      long total) {
            downloadAdapter.updateProgress(downloadInfo, progress, total);
        }


        @Override
        public void onRemoved(Download downloadInfo) {
            downloadAdapter
                    .updateProgress(downloadInfo, -1, 0);
        }

        @Override
        public void onDeleted(Download downloadInfo) {
            // After a deletion the row update runs first and then the empty text is recomputed
            // from the adapter count.
            downloadAdapter.updateProgress(downloadInfo, -1, 0);
            if (downloadAdapter.getItemCount() > 0) {
                emptyTextView.setVisibility(View.INVISIBLE);
            } else {
                emptyTextView.setVisibility(View.VISIBLE);
            }
        }

        // Smooth scroll to position 0, the top of the list.
        private void scrollToTop() {
            videoRecyclerView.smoothScrollToPosition(0);
        }
    };


    /**
     * With a loaded interstitial the player opens only after the ad closes. Otherwise it opens at
     * once and a debug line notes that no ad was ready.
     */
    private void openVideoPlayer(View v) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // The listener is set just after show(), so the player start waits for this ad's close
            // event.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Both links go into the intent before the fields are cleared, along with the
                    // "transmitido" flag set to true.
                    Intent i = new Intent(activity, VideoPlayerActivity.class);
                    i.putExtra("sd_videoUrl", sdUrl);
                    i.putExtra("hd_videoUrl", hdUrl);
                    i.putExtra("transmitido", true);
                    sdUrl = null;
                    hdUrl = null;
                    // The interstitial is reloaded after each close, so a later action can show an
                    // ad again.
                    AppHelper.reloadInterstitial(interstitialAd);
                    downloadSheet.dismiss();
                    startActivity(i);
                }
            });
        } else {
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.putExtra("sd_videoUrl", sdUrl);
            intent.putExtra("hd_videoUrl", hdUrl);
            intent.putExtra("transmitido", true);
            sdUrl = null;
            hdUrl = null;
            downloadSheet.dismiss();
            startActivity(intent);
            Log.d(AppHelper.TAG, "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * The close button clears both links before dismissing the sheet.
     */
    private void onCloseDialogClicked(View v) {
        sdUrl = null;
        hdUrl = null;
        downloadSheet.dismiss();
    }


    /**
     * Dismiss listener on the cancelable sheet, so links are also cleared when the sheet closes by
     * back press or an outside tap.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        sdUrl = null;
        hdUrl = null;
    }

    /**
     * The path is read before pause() runs. Any exception in the MediaStore delete or the removal
     * skips the rest and only calls pause() again.
     */
    private void deleteDownload(int downloadId, Download info) {
        try {
            String filepath = (info != null) ? info.getFile() : null;
            // Pausing before the MediaStore delete keeps Fetch from writing to the file while its
            // row is removed.
            downloadManager.pause(downloadId);

            ContentResolver contentResolver = activity.getContentResolver();
            // The path is the only pattern argument and has no % wildcard. If info is null,
            // String.valueOf gives the text "null" as the argument.
            String fileNameArg = MediaStore.Video.Media.DATA + " like ?";
            contentResolver.delete(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    fileNameArg, new String[]{String.valueOf(filepath)});
            // delete() is followed by remove() on the same id, so the record is cleared from Fetch
            // in both calls.
            downloadManager.delete(downloadId);
            downloadManager.remove(downloadId);

        } catch (Exception e) {
            if (AppHelper.DEBUG)
                Log.d(AppHelper.TAG, e.toString());
            // A failure anywhere above leaves the download paused; the exception is logged only in
            // debug builds.
            downloadManager.pause(downloadId);
        }
    }

    /**
     * filepath is the old path used to find the row. DATA is rewritten to info.getFile() with a fixed
     * video/mp4 type.
     */
    private void renameDownload(String filepath, int downloadId, Download info) {
        // Initial capacity 2 for the two values put next.
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.DATA, info.getFile());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        String whereClause = MediaStore.Video.Media.DATA + " like ?";
        try {
            ContentResolver resolver = activity.getContentResolver();
            resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, whereClause,
                    new String[]{String.valueOf(filepath)});
        } catch (Exception e) {
            if (AppHelper.DEBUG)
                Log.d(AppHelper.TAG, e.toString());
        }
        // The adapter row is updated with the renamed download even when the MediaStore update
        // threw.
        downloadAdapter.updateItem(downloadId, info);

    }

    private void showRenameError(Error error) {
        // The user sees the toast in every build; the error code and text are logged only when
        // AppHelper.DEBUG is set.
        es.dmoral.toasty.Toasty.error(activity.getApplicationContext(), (activity.getString(R.string.couldnt_rename_file)), Toast.LENGTH_LONG).show();
        if (AppHelper.DEBUG)
            Log.d(AppHelper.TAG, String.valueOf(error.getValue()));

        if (AppHelper.DEBUG)
            Log.i(AppHelper.TAG, error.toString());

    }


    private void onAttentionOkClicked(DialogInterface dialog, int which) {
        // Resetting lastClickTime to 0 lets the next button press pass the 2000 ms check at once.
        errorDialog.cancel();
        lastClickTime = 0;
    }

    private void removeCancelledItem(Download download) {
        // Cancelled downloads found when the list loads are deleted from Fetch rather than shown.
        downloadManager.delete(download.getId());
    }

    private void removeFromManager(Download downloadInfo) {
        downloadManager.delete(downloadInfo.getId());
    }

    /**
     * Callback for the group query started in onResume; the raw list is copied into a typed list
     * before sorting.
     */
    private void removeMissingFiles(List list) {

        ArrayList<Download> copiedList = new ArrayList<>(list);

        // Sorted by creation time, oldest first, so removals are posted in that order.
        Collections.sort(copiedList, (lhs, rhs) -> (Long.compare(lhs.getCreated(), rhs.getCreated())));

        Handler handler = new Handler(Looper.getMainLooper());
        for (Download download : copiedList) {
            // The loop stops at the first item checked while the running thread's interrupt flag
            // is set, and nothing after it is posted.
            if (!Thread.currentThread().isInterrupted()) {
                String filepath = download.getFile();
                File file = new File(filepath);
                // Only downloads whose file is gone are removed, and the removal is posted to the
                // main looper whatever thread runs this loop.
                if (!file.exists())
                    handler.post(() -> removeFromManager(download));
            } else
                break;
        }

    }

    /**
     * Used by syncDownloadList for records whose file no longer exists.
     */
    private void removeMissingFile(Download downloadInfo) {
        downloadManager.delete(downloadInfo.getId());
    }

    /**
     * Posted to the main looper so the adapter is changed on the UI thread.
     */
    private void addDownloadToList(Download download) {
        downloadAdapter.addItem(download);
    }

    /**
     * Same rule as in the Fetch listener: text visible only when the adapter holds zero rows.
     */
    private void updateEmptyView() {
        if (downloadAdapter.getItemCount() > 0) {
            emptyTextView.setVisibility(View.INVISIBLE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback for the initial group query from onViewCreated; every adapter change is posted to
     * the main looper.
     */
    private void syncDownloadList(List list) {

        // Sorts a copy, so the caller's list keeps its order. Items are handed to the main thread
        // ordered by getCreated(), smallest first.
        ArrayList<Download> copiedList = new ArrayList<>(list);

        Handler handler = new Handler(Looper.getMainLooper());
        Collections.sort(copiedList, (lhs, rhs) -> (Long.compare(lhs.getCreated(), rhs.getCreated())));


        for (Download download : copiedList) {

            // A cancelled download is deleted from Fetch and never added to the list, even when
            // its file still exists.
            if (download.getStatus() == Status.CANCELLED) {
                handler.post(() -> removeCancelledItem(download));
                continue;
            }

            String filepath = download.getFile();
            File file = new File(filepath);
            // A record whose file is gone is deleted from Fetch instead of being shown.
            if (!file.exists()) {
                handler.post(() -> removeMissingFile(download));
                continue;
            }
            // Only downloads that are not cancelled and whose file exists reach the adapter.
            handler.post(() -> addDownloadToList(download));
        }
        // Posted last, and the main looper runs posts in order, so the empty text is set after
        // every add above. With three records, one cancelled, one missing and one present, two
        // deletes and one add run before it.
        handler.post(this::updateEmptyView);
    }

    private void startMissingFileCheck() {
        // Group 789987 is the same group loadDownloadList reads; the result goes to
        // removeMissingFiles.
        downloadManager.getDownloadsInGroup(789987, this::removeMissingFiles);

    }

    private void loadDownloadList() {
        // Asynchronous query; syncDownloadList receives the group's downloads.
        downloadManager.getDownloadsInGroup(789987, this::syncDownloadList);
    }

    /**
     * Presses closer than 2000 ms apart are ignored. With a press accepted at 10000 ms, a press at
     * 11500 ms does nothing and one at 12000 ms passes and becomes the new reference.
     */
    private void onDownloadButtonClicked(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
            lastClickTime = SystemClock.elapsedRealtime();

            // A null editor text is treated like empty text and leads to the no_copied_text
            // message.
            String text = (urlEditText.getText() != null) ? urlEditText.getText()
                    .toString().trim() : null;
            if (text != null && !text.isEmpty()) {
                // Only the first two substrings are checked on lower-cased text, so
                // "M.FACEBOOK.COM/x" still passes through the lower-cased "facebook.com/" test.
                if ((text.toLowerCase().contains("facebook.com/") || text.toLowerCase().contains("fb.com/") ||
                        text.contains("m.facebook.com/") || text.contains("web.facebook.com/") ||
                        text.contains("mbasic.facebook.com/") || text.contains("fb.watch/"))) {
                    // The lookup is started before the event is logged; rejected text is not
                    // logged on this path.
                    startVideoInfoRequest(text);
                    AppHelper.logEvent(activity, "VideoDownloaded", "video_downloaded", text);
                } else {
                    errorDialog.setMessage(activity.getString(R.string.incorrect_url));
                    if (!activity.isFinishing())
                        errorDialog.show();
                }
            } else {
                errorDialog.setMessage(activity.getString(R.string.no_copied_text));
                if (!activity.isFinishing())
                    errorDialog.show();
            }
        }
    }

    /**
     * Uses the same debounce as the download button. When the clipboard service is null the press
     * does nothing after updating lastClickTime.
     */
    private void onPasteClicked(ClipboardManager clipboard, View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
            lastClickTime = SystemClock.elapsedRealtime();
            String text = null;
            if (clipboard != null) {
                try {
                    ClipData primaryClip = clipboard.getPrimaryClip();
                    if (primaryClip != null) {
                        // getText() returns null for a clip item without text, and the toString()
                        // call then throws; the exception is recorded and text stays null.
                        text = primaryClip.getItemAt(0).getText().toString().trim();
                    }
                } catch (Exception e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
                            .recordException(e);
                }

                // A second read is tried when the first gave nothing. If this one throws, the
                // no_copied_text dialog is shown and the method returns without touching the edit
                // box.
                if (text == null) {
                    try {
                        ClipData primaryClip = clipboard.getPrimaryClip();
                        if (primaryClip != null) {
                            text = primaryClip.getItemAt(0).getText().toString().trim();
                        }
                    } catch (Exception e) {
                        errorDialog.setMessage(getString(R.string.no_copied_text));
                        errorDialog.show();
                        return;
                    }
                }

                // When the primary clip is null on both reads, text stays null, the edit box keeps
                // its content and no dialog is shown.
                if (text != null) {
                    if (text.isEmpty())
                        urlEditText.setText("");
                    else
                        urlEditText.setText(text);
                }

                // An empty clip text clears the box above and then fails every substring test
                // here, so the incorrect_url dialog is shown.
                if (text != null) {
                    if ((text.toLowerCase().contains("facebook.com/") ||
                            text.toLowerCase().contains("fb.com/") ||
                            text.contains("m.facebook.com/") ||
                            text.contains("web.facebook.com/") ||
                            text.contains("mbasic.facebook.com/") ||
                            text.contains("fb.watch/"))) {
                        startVideoInfoRequest(text);
                        AppHelper.logEvent(activity, "VideoDownloaded", "video_downloaded", text);
                    } else {
                        errorDialog.setMessage(getString(R.string.incorrect_url));
                        if (!activity.isFinishing())
                            errorDialog.show();
                    }
                }
            }
        }
    }

    /**
     * dismiss() runs before any parsing, so it also runs when the body is not valid JSON.
     */
    private void onVideoInfoResponse(String requestBody) {
        progressDialog.dismiss();
        Log.d("Response", requestBody);
        try {
            // ERROR is checked first, then ERROR_PARAMETER; any other reply must carry RESULT. If
            // RESULT is missing or its array is empty, getJSONArray or getJSONObject throws, and
            // the catch below shows a toast.
            responseObject = new JSONObject(requestBody);
            if (responseObject.has("ERROR")) {
                errorArray = responseObject.getJSONArray("ERROR");
                responseObject = errorArray.getJSONObject(0);
                if (responseObject.has("err_msg")) {
                    // The dialog appears only when the first error entry has err_msg; otherwise
                    // the reply is dropped without a message.
                    errorDialog.setMessage(activity.getString(R.string.no_content_found));
                    if (!activity.isFinishing())
                        errorDialog.show();
                }
            } else if (responseObject.has("ERROR_PARAMETER")) {
                errorArray = responseObject.getJSONArray("ERROR_PARAMETER");
                responseObject = errorArray.getJSONObject(0);
                if (responseObject.has("err_parameter")) {
                    errorDialog.setMessage(activity.getString(R.string.incorrect_url));
                    if (!activity.isFinishing())
                        errorDialog.show();
                }
            } else {
                errorArray = responseObject.getJSONArray("RESULT");
                responseObject = errorArray.getJSONObject(0);
                if (responseObject.has("thumbnail")) {
                    // Glide loads the thumbnail into the sheet's image with a centre crop and
                    // shows the no_vid_thumb drawable until the image arrives.
                    com.bumptech.glide.Glide.with(activity)
                            .asBitmap()
                            .centerCrop()
                            .load(responseObject.getString("thumbnail"))
                            .placeholder(AppCompatResources.getDrawable(activity, R.drawable.no_vid_thumb))
                            .into(thumbnailImage);
                }
                if (responseObject.has("title")) {
                    // HTML entities in the title are decoded, so "Tom &amp; Jerry" is shown as
                    // "Tom & Jerry".
                    titleTextView.setText(org.apache.commons.text.StringEscapeUtils.unescapeHtml4(responseObject.getString("title")));
                }
                if (responseObject.has("sd_size")) {
                    // With a download label L and sd_size "5 MB", the format gives "L SD  - 5 MB",
                    // with two spaces from the appended " SD ".
                    sdDownloadText.setText(String.format("%s - %s", activity.getString(R.string.download) + " SD ", responseObject.getString("sd_size")));
                }
                if (responseObject.has("sd_url")) {
                    // Each link is assigned only when its key is present; a missing key leaves the
                    // field with its current value.
                    sdUrl = responseObject.getString("sd_url");
                }
                if (responseObject.has("hd_url")) {
                    hdUrl = responseObject.getString("hd_url");
                }
                if (responseObject.has("hd_size")) {
                    hdDownloadText.setText(String.format("%s - %s", activity.getString(R.string.download) + " HD ", responseObject.getString("hd_size")));
                }
                // Called only on the RESULT path, so error replies never call show().
                updateDownloadSheet();
            }
        } catch (JSONException e) {
            Toast.makeText(activity, " Exception " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void onVideoInfoError(VolleyError error) {
        // The spinner is dismissed first, then webVersionDialog is shown unless the activity is
        // finishing.
        progressDialog.dismiss();
        Log.d("Error", error.toString() + " - " + error.toString());
        if (!activity.isFinishing())
            webVersionDialog.show();
    }

    private void onTryWebVersion(DialogInterface dialog, int which) {
        // Resets the debounce and opens the website through ACTION_VIEW; the button press also
        // closes webVersionDialog, as AlertDialog buttons dismiss their dialog.
        errorDialog.cancel();
        Toast.makeText(activity, " Redirecting to website ", Toast.LENGTH_LONG).show();
        lastClickTime = 0;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://site.example/?utm_source=fbdownloader_app&utm_medium=dialog_notification&utm_campaign=try_web_version"));
        startActivity(i);
    }

    private void onTryAgain(DialogInterface dialog, int which) {
        // Only closes the dialog and resets the debounce; the user must press download or paste
        // again to retry.
        webVersionDialog.cancel();
        lastClickTime = 0;
    }

    /**
     * Passes the chosen link as the "url" extra, the same extra onPaused fills with "-1". It does
     * nothing when the activity is gone or finishing, and confirms the queueing with a toast.
     */
    private void startDownloadService(String url) {
        if (activity == null || activity.isFinishing())
            return;
        Intent intent = new Intent(activity.getApplicationContext(), ServicioDescargas.class);
        intent.putExtra("url", url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getApplicationContext().startForegroundService(intent);
        } else
            activity.getApplicationContext().startService(intent);
        es.dmoral.toasty.Toasty.success(activity, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
    }

    private void createDownloadSheet() {
        // masterLayout supplies layout parameters only; the false argument keeps the view
        // unattached until the sheet takes it.
        View sheetView = getLayoutInflater().inflate(R.layout.dialogo_descarga, masterLayout, false);
        titleTextView = sheetView.findViewById(R.id.what_would);
        hdDownloadText = sheetView.findViewById(R.id.HD_DOWNLOAD);
        thumbnailImage = sheetView.findViewById(R.id.dialog_icon);
        sdDownloadText = sheetView.findViewById(R.id.SD_download);
        // Default labels without sizes; a RESULT reply with sd_size or hd_size replaces them.
        sdDownloadText.setText(String.format("%s SD", activity.getString(R.string.download)));
        hdDownloadText.setText(String.format("%s HD", activity.getString(R.string.download)));
        watchText = sheetView.findViewById(R.id.Watch);
        titleTextView.setTypeface(typeface);
        hdDownloadText.setTypeface(typeface);
        sdDownloadText.setTypeface(typeface);
        watchText.setTypeface(typeface);
        // HD, SD and watch each read the stored links, and the close button clears them.
        hdDownloadText.setOnClickListener(this::onHdDownloadClicked);
        sheetView.findViewById(R.id.SD_download).setOnClickListener(this::onSdDownloadClicked);
        sheetView.findViewById(R.id.Watch).setOnClickListener(this::openVideoPlayer);
        sheetView.findViewById(R.id.close_dialog).setOnClickListener(this::onCloseDialogClicked);
        downloadSheet = new com.marcoscg.dialogsheet.DialogSheet(activity, true);
        downloadSheet.setView(sheetView);
        downloadSheet.setBackgroundColorRes(R.color.primary_dark);
        // Links are also cleared when the sheet is dismissed by any other path.
        downloadSheet.setOnDismissListener(this::onDialogDismissed);
        downloadSheet.setCancelable(true);
    }

    private void createErrorDialog() {
        // Not cancelable, so back press or an outside tap cannot close it; only OK does, which
        // also resets the debounce.
        errorDialog = new MaterialAlertDialogBuilder(activity, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setNegativeButton("OK", this::onAttentionOkClicked)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Attention")
                .setCancelable(false)
                .create();
    }

    private void onHdDownloadClicked(View v) {
        if (interstitialAd.isLoaded()) {
            // With a loaded interstitial, the download, the clearing of both links and dismiss() all
            // wait for onAdClosed. Otherwise they run at once.
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // hdUrl is passed to the service before both links are cleared, so the service
                    // receives the link and not null.
                    startDownloadService(hdUrl);
                    hdUrl = null;
                    sdUrl = null;
                    AppHelper.reloadInterstitial(interstitialAd);
                    downloadSheet.dismiss();
                }
            });
        } else {
            startDownloadService(hdUrl);
            hdUrl = null;
            sdUrl = null;
            downloadSheet.dismiss();
        }
    }

    private void createProgressDialog() {
        // Indeterminate spinner shown during the lookup; the user can cancel it, and the response
        // and error handlers dismiss it.
        KProgressHUD dialog = KProgressHUD.create(activity);
        dialog.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        dialog.setLabel(activity.getString(R.string.fetch_video_url));
        dialog.setCancellable(true);
        dialog.setAnimationSpeed(2);
        dialog.setDimAmount(0.5f);
        progressDialog = dialog;
    }

    private void onSdDownloadClicked(View v) {
        // SD counterpart of onHdDownloadClicked: it sends sdUrl and clears both links, after the
        // ad closes when one is loaded.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    startDownloadService(sdUrl);
                    sdUrl = null;
                    hdUrl = null;
                    AppHelper.reloadInterstitial(interstitialAd);
                    downloadSheet.dismiss();
                }
            });
        } else {
            startDownloadService(sdUrl);
            sdUrl = null;
            hdUrl = null;
            downloadSheet.dismiss();
        }
    }

    private void createWebVersionDialog() {
        // Not cancelable, so the user must choose the website or try again.
        webVersionDialog = new MaterialAlertDialogBuilder(activity)
                .setPositiveButton(activity.getString(R.string.try_web_version), this::onTryWebVersion)
                .setNeutralButton(activity.getString(R.string.try_again), this::onTryAgain)
                .setTitle("Attention")
                .setCancelable(false)
                .create();
    }

    @Override
    public void onStarted(int id) {
        // DownloadListener callback from the adapter: onStarted pauses the id, onCompleted resumes
        // it and onFailed retries it.
        downloadManager.pause(id);
    }

    @Override
    public void onCompleted(int id) {
        downloadManager.resume(id);
    }

    @Override
    public void onFailed(int id) {
        downloadManager.retry(id);
    }

    @Override
    public void onCancelled(int id) {
        // The download is fetched asynchronously; deleteDownload accepts a null result and then
        // uses "null" as its path.
        downloadManager.getDownload(id, (download) -> deleteDownload(id, download));
    }

    @Override
    public void onFileSaved(int id, String oldFilename, String newFilename) {
        // On success the MediaStore row is found by the old name and rewritten; on failure only a
        // toast and debug logs follow.
        downloadManager.renameCompletedDownloadFile(id, newFilename, (download) -> renameDownload(oldFilename, id, download), (error) -> showRenameError(error));
    }


    @Override
    public void onDeactivate() {
        // cancel() closes both dialogs; any exception is logged only in debug builds.
        try {
            if (downloadSheet != null) {
                downloadSheet.dismiss();
            }
            if (errorDialog != null) {
                errorDialog.cancel();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG)
                Log.d(AppHelper.TAG, e.toString());
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        String text = null;
        // Only EXTRA_TEXT is read. Null or empty text does nothing, and any other text is logged
        // after it is checked, even text that was rejected.
        text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null && !text.isEmpty()) {
            if (text.toLowerCase().contains("facebook.com/") ||
                    text.toLowerCase().contains("fb.com/") ||
                    text.contains("m.facebook.com/") ||
                    text.contains("web.facebook.com/") ||
                    text.contains("mbasic.facebook.com/") ||
                    text.contains("fb.watch/")) {
                startVideoInfoRequest(text);
            } else {
                errorDialog.setMessage(activity.getString(R.string.incorrect_url));
                if (!activity.isFinishing())
                    errorDialog.show();
            }

            AppHelper.logEvent(activity, "VideoDownloaded", "video_downloaded", text);
        }
    }

    @Override
    public void goBack() {
        // Open dialogs close before the exit dialog is shown.
        onDeactivate();
        activity.showExitDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.url_downloader_menu, menu);

        resetConsentItem = menu.findItem(R.id.action_reset_consent);
        // A missing preference reads as 0, so the reset-consent entry stays hidden unless the
        // stored value is exactly 1.
        boolean isEea = preferences.getInt(activity
                .getString(R.string.gdpr_preference_is_in_eea_or_unknown), 0) == 1;
        resetConsentItem.setVisible(isEea);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here so onDestroy has a manager even if onViewCreated never ran.
        downloadManager = Fetch.Impl.getDefaultInstance();
        return inflater.inflate(R.layout.frag_url_descarga, container, false);
    }

    @Override
    public void onDestroy() {
        // Null check in case onCreateView never ran. removeListener() gets the same listener that onViewCreated
        // passed to addListener().
        if (downloadManager != null)
            downloadManager.removeListener(downloadListener);
        dismissDialogsSafely();
        // The banner's child views are removed before it is destroyed, and the null check covers a
        // view that was never created.
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                IntentHelper.shareApp(activity);
                return true;
            case R.id.action_fanpage:
                IntentHelper.openFacebookPage(activity);
                return true;
            // Reset consent breaks out of the switch instead of returning, so the method returns
            // the superclass result for this item.
            case R.id.action_reset_consent:
                lib.consent.core.ConsentHelper.getInstance().resetConsent();
                break;

            case R.id.action_help:
                startActivity(new Intent(activity, ActividadAyuda.class));
                return true;
            case R.id.web_version:
                IntentHelper.openWebsite(activity);
                return true;

            case R.id.action_more_apps:
                IntentHelper.openDeveloperPage(activity);
                return true;

            case R.id.action_rate:
                AppHelper.rateApp(activity, true);
                return true;
            case R.id.action_privacy_policy:
                IntentHelper.openPrivacyPolicy(activity);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        // The banner is paused before the superclass call and resumed in onResume.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each resume starts a new checker thread; a previous one still running is interrupted so
        // its loop in removeMissingFiles can stop early.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
        downloadThread = new Thread(() -> {
            startMissingFileCheck();
        });
        downloadThread.start();
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearBanner);
        masterLayout = (LinearLayout) view.findViewById(R.id.master);
        emptyTextView = (TextView) view.findViewById(R.id.noDownloadText);
        TextView downloadText = (TextView) view.findViewById(R.id.downloadTxt);
        // The cast fails if the host is not MainActivity, and requireNonNull throws with the given
        // message when it is null.
        MainActivity mainActivity = (MainActivity) this.activity;
        Objects.requireNonNull(mainActivity, "Require a not null context");
        typeface = Typeface.createFromAsset(mainActivity.getAssets(), "commonfont.otf");
        emptyTextView.setTypeface(typeface);
        downloadText.setTypeface(typeface);
        emptyTextView.bringToFront();
        videoRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        videoRecyclerView.setLayoutManager(layoutManager);
        // The adapter must exist before the Fetch listener is added and before the list loads,
        // since both write to it.
        downloadAdapter = new DownloadListAdapter(this, activity);
        videoRecyclerView.setAdapter(downloadAdapter);
        downloadManager = Fetch.Impl.getDefaultInstance();
        downloadManager.addListener(downloadListener);

        // The group query runs off the UI thread; syncDownloadList posts every adapter change back
        // to the main looper.
        new Thread(this::loadDownloadList).start();

        Button pasteButton = (Button) view.findViewById(R.id.btnpaste);
        urlEditText = (TextInputEditText) view.findViewById(R.id.editbox_url);
        createProgressDialog();
        urlEditText.setTypeface(typeface);
        view.findViewById(R.id.download_url_video).setOnClickListener(this::onDownloadButtonClicked);
        // The clipboard service is read once here and captured by the paste lambda.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // The sheet and dialogs are built before registerListener and showFragmentIfSelected, so
        // handleIntent and the button handlers find them set if they are called after this point.
        createDownloadSheet();
        createErrorDialog();
        createWebVersionDialog();
        pasteButton.setOnClickListener(v -> onPasteClicked(clipboard, v));

        activity.registerListener(this);
        activity.showFragmentIfSelected(this);

        preferences = activity.getSharedPreferences(activity.getString(R.string.gdpr_preference_file), Context.MODE_PRIVATE);

        // The banner loads into the linearBanner layout; the interstitial is shared by the SD, HD
        // and watch actions.
        adView = new AdView(activity);
        AppHelper.loadBanner(activity, linearLayout, adView, getString(R.string.admob_banner));
        interstitialAd = new InterstitialAd(activity);
        AppHelper.loadInterstitial(interstitialAd, activity.getString(R.string.admob_intersitials));

    }

    /**
     * Same as onDeactivate, but uses dismiss(), so no cancel listener fires.
     */
    public void dismissDialogsSafely() {
        try {
            if (downloadSheet != null)
                downloadSheet.dismiss();
            if (errorDialog != null)
                errorDialog.dismiss();
        } catch (Exception e) {
            if (AppHelper.DEBUG)
                Log.d(AppHelper.TAG, e.toString());
        }
    }


    void startVideoInfoRequest(String url) {
        // show() is skipped while the activity is finishing.
        if (!activity.isFinishing())
            progressDialog.show();
        // 1 is the POST method
        videoInfoRequest = new StringRequest(Request.Method.POST, apiBaseUrl, UrlDownloaderFragment.this::onVideoInfoResponse, UrlDownloaderFragment.this::onVideoInfoError) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these two fields as a form-encoded POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("url", url);
                params.put("app", "acmeapps");
                return params;
            }
        };
        // Volley.newRequestQueue creates and starts a new queue on every call.
        requestQueue = Volley.newRequestQueue(activity);
        // Timeout 5000 ms with one retry; Volley grows the timeout by the 1.0 multiplier, so the
        // retry waits up to 10000 ms.
        videoInfoRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f
        ));
        requestQueue.add(videoInfoRequest);
    }

    /**
     * hdUrl null hides the HD option and calls show(). A non-empty hdUrl shows it and calls show(). An
     * empty string changes nothing and does not call show().
     */
    public void updateDownloadSheet() {
        // Sheet update failures are swallowed and logged only in debug builds.
        try {
            if (hdUrl != null) {
                if (!hdUrl.isEmpty()) {
                    hdDownloadText.setVisibility(View.VISIBLE);
                    if (!activity.isFinishing())
                        downloadSheet.show();
                }
            } else {
                hdDownloadText.setVisibility(View.GONE);
                if (!activity.isFinishing())
                    downloadSheet.show();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG)
                Log.d(AppHelper.TAG, e.toString());
        }
    }

}
