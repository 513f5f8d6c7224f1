/*
 * Runs an in-app WebView for the mobile site and catches video links so the user can download or
 * play them. A video is picked up either from the injected page script, which calls processVideo
 * through the DOMVid bridge, or from a video_redirect link caught in shouldOverrideUrlLoading.
 * Both paths set sdVideoUrl and start FetchHdVideoTask. That task scrapes an HD source off the
 * main thread, stores it in hdVideoUrl and shows the download sheet, whose buttons use both URLs
 * and then clear them. onViewCreated must run first, because it creates the views, sheets,
 * connectivity settings and ad that everything else uses. The flags paused, pageLoaded,
 * reloadOnResume and clearHistoryOnFinish tie lifecycle events to the WebViewClient callbacks.
 */
package app.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.marcoscg.dialogsheet.DialogSheet;
import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;

import es.dmoral.toasty.Toasty;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.SocketInternetObservingStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.util.AppHelper;
import app.util.IntentHelper;
import app.util.MediaScanner;
import app.util.UserAgents;

import cysania.android.R;
import cysania.android.activities.ActividadAyuda;
import cysania.android.activities.VideoPlayerActivity;
import cysania.android.service.ServicioDescargas;

/**
 * Uses the inherited activity field and its showExitDialog and showFragmentIfSelected calls, and
 * overrides the BrowserBase hooks onDeactivate, handleIntent and goBack.
 */
public class BrowserFragment extends BrowserBase {
    private DialogSheet errorDialog;
    ImageView dialogIcon;
    Typeface typeface;
    TextView whatWouldText;
    private TextView hdDownloadText;
    TextView sdDownloadText;
    TextView watchText;
    RelativeLayout navDownBar;
    private DialogSheet downloadDialog;
    private InterstitialAd interstitialAd;
    CookieManager cookieManager;
    private Button loadPageButton;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    private InternetObservingSettings connectivitySettings;
    private Disposable reloadSubscription;
    private Disposable errorSubscription;
    /**
     * True while the page script should rewrite inline videos. The first resource containing .mp4
     * sets it to false, and only a new onViewCreated sets it back to true.
     * shouldOverrideUrlLoading also reads it to decide whether to step back after opening an
     * outside link.
     */
    private boolean inlineVideoEnabled = true;
    /**
     * False between onPageStarted and onPageFinished. onReceivedError reads it to choose between
     * the retry path (the page had finished) and the reload path (the page was still loading).
     */
    private boolean pageLoaded = true;
    /**
     * Set when connectivity comes back while the fragment is paused. onResume then reloads once
     * and clears it.
     */
    private boolean reloadOnResume = false;
    private boolean paused = false;
    /**
     * One-shot flag: the next onPageFinished clears the back history and resets it, so Back cannot
     * return to pages from before a logout.
     */
    private boolean clearHistoryOnFinish = false;
    /**
     * Set while an interstitial covers the screen, so that onPause leaves the WebView running.
     * onResume resets it.
     */
    private boolean adShown = false;
    /**
     * The URL seen at the previous goBack call. If the same URL comes up again, the last step back
     * made no progress, and goBack searches the history instead.
     */
    private String lastPageUrl = "";
    /**
     * The HD and SD links for the current video; null means none. Every sheet action and every
     * dismissal sets both back to null, so a later sheet never shows links from an earlier video.
     */
    private String hdVideoUrl = null;
    private String sdVideoUrl = null;
    /**
     * Pending answers to the page's file input. onActivityResult tries the single-Uri callback
     * before the array one, and each is set to null after delivering one result, so it answers
     * only once.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    private ValueCallback<Uri> fileChooserUriCallback;
    /**
     * The file the camera app is told to write to. It is returned as the result when the chooser
     * comes back without a data Intent.
     */
    private Uri cameraImageUri;

    /**
     * Closes both sheets before the fragment is destroyed. An exception from dismissing is only
     * logged, and only in debug builds.
     */
    private void dismissDialogs() {
        try {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    /**
     * Hands the URL to ServicioDescargas in the "url" extra, using the application context so the
     * Intent does not hold the fragment. From API 26, services must be started with
     * startForegroundService to avoid the background-start restriction. Nothing happens when the
     * activity is missing or finishing.
     */
    private void startDownloadService(String videoUrl) {
        if (this.activity != null && !this.activity.isFinishing()) {
            Intent intent = new Intent(this.activity.getApplicationContext(), ServicioDescargas.class);
            intent.putExtra("url", videoUrl);
            if (Build.VERSION.SDK_INT >= 26) {
                this.activity.getApplicationContext().startForegroundService(intent);
            } else {
                this.activity.getApplicationContext().startService(intent);
            }
            Toasty.success(this.activity, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answers the Uri[] callback with the picked image if the result carries a URI, with the
     * camera file if there is no data Intent, and with null on cancel. A null answer tells the
     * WebView that the chooser was closed, which it needs before it will open another one.
     */
    private void handleLegacyFileResult(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            // Runs before the branch, so the scan is attempted even when the image came from the
            // gallery.
            scanSavedImage();
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    fileChooserCallback.onReceiveValue(new Uri[]{selectedImage});
                } else {
                    fileChooserCallback.onReceiveValue(null);
                }
            } else {
                fileChooserCallback.onReceiveValue(new Uri[]{cameraImageUri});
            }
        } else {
            fileChooserCallback.onReceiveValue(null);
        }
        fileChooserCallback = null;
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Runs as the callback of removeAllCookies, so the cache is cleared and the start page loads
     * only after the cookies are gone. The success flag is not checked.
     */
    private void clearCacheAndLoad(String url, Boolean success) {
        webView.clearCache(true);
        clearHistoryOnFinish = true;
        webView.loadUrl(url);
    }

    /**
     * Swipe-to-refresh handler. It falls back to the start page when there is no current URL, then
     * blanks the view with about:blank before loading the URL again.
     */
    private void reloadPage() {
        webView.stopLoading();
        String url = webView.getUrl();
        if (url == null || url.equals("")) {
            url = "https://m.facebook.com";
        }
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.loadUrl(url);

        // The spinner is hidden after a fixed 1000 ms, whether or not the page has finished
        // loading.
        new Handler().postDelayed(this::stopRefreshing, 1000);
    }

    /**
     * Registered as the WebView DownloadListener, so its parameters match onDownloadStart. Only
     * the URL is used: it is handed to any app that handles ACTION_VIEW. A failure, such as no app
     * being able to handle it, is only logged.
     */
    private void openExternalUrl(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    /**
     * Runs when the load button is pressed, for the case where the fragment was not visible when
     * its view was created, so the first page loads only on demand.
     */
    private void loadInitialUrl(String url, View view) {
        if (AppHelper.DEBUG) {
            Log.d(AppHelper.TAG, "Url cargando al iniciar");
        }
        webView.loadUrl(url);
    }

    /**
     * Dismiss listener of the download sheet. It also runs after each button that dismisses the
     * sheet, so the links are always cleared when the sheet closes.
     */
    private void resetVideoUrls(DialogInterface dialogInterface) {
        sdVideoUrl = null;
        hdVideoUrl = null;
    }

    /**
     * If an interstitial is ready, it is shown first and the download starts only in onAdClosed,
     * which also loads the next ad. The link is read when the ad closes, so the fields must stay
     * set until then. adShown keeps onPause from pausing the page while the ad is in front.
     */
    private void onHdDownloadClick(View view) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShown = true;
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    startDownloadService(hdVideoUrl);
                    hdVideoUrl = null;
                    sdVideoUrl = null;
                    downloadDialog.dismiss();

                    AppHelper.reloadInterstitial(interstitialAd);
                }
            });
        } else {
            startDownloadService(hdVideoUrl);
            hdVideoUrl = null;
            sdVideoUrl = null;
            downloadDialog.dismiss();
        }
    }

    /**
     * Same flow as the HD button, but for the SD link: the download waits for the ad to close when
     * an ad is ready, and starts at once otherwise.
     */
    private void onSdDownloadClick(View v) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShown = true;
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    startDownloadService(sdVideoUrl);
                    downloadDialog.dismiss();
                    sdVideoUrl = null;
                    hdVideoUrl = null;
                }
            });
        } else {
            startDownloadService(sdVideoUrl);
            downloadDialog.dismiss();
            sdVideoUrl = null;
            hdVideoUrl = null;
        }
    }

    /**
     * Opens VideoPlayerActivity with both links and "transmitido" set to true. The extras are
     * copied before the fields are cleared, so these steps must stay in this order. When an ad is
     * ready, all of this waits for the ad to close.
     */
    private void onWatchClick(View view) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            adShown = true;
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    Intent reproductor = new Intent(activity, VideoPlayerActivity.class);
                    reproductor.putExtra("sd_videoUrl", sdVideoUrl);
                    reproductor.putExtra("hd_videoUrl", hdVideoUrl);
                    reproductor.putExtra("transmitido", true);
                    sdVideoUrl = null;
                    hdVideoUrl = null;
                    downloadDialog.dismiss();
                    startActivity(reproductor);
                }
            });
        } else {
            Intent reproductor = new Intent(activity, VideoPlayerActivity.class);
            reproductor.putExtra("sd_videoUrl", sdVideoUrl);
            reproductor.putExtra("hd_videoUrl", hdVideoUrl);
            reproductor.putExtra("transmitido", true);
            sdVideoUrl = null;
            hdVideoUrl = null;
            downloadDialog.dismiss();
            startActivity(reproductor);
        }
    }

    private void onCloseDialogClick(View v) {
        sdVideoUrl = null;
        hdVideoUrl = null;
        downloadDialog.dismiss();
    }

    /**
     * Built once in onViewCreated and reused for every connectivity failure. It cannot be
     * cancelled, so the user must press OK, which only closes it.
     */
    private void createErrorDialog() {
        errorDialog = new DialogSheet(activity, true);
        errorDialog.setTitleTypeface(typeface);
        errorDialog.setMessageTypeface(typeface);
        errorDialog.setButtonsTypeface(typeface);
        errorDialog.setTitle(getString(R.string.error));
        errorDialog.setMessage(getString(R.string.error_desc));
        errorDialog.setPositiveButton(getString(R.string.confirm_ok), v -> {
        });
        errorDialog.setBackgroundColorRes(R.color.redColor);
        errorDialog.setCancelable(false);
    }

    /**
     * Single-Uri version of handleLegacyFileResult: the picked URI, the camera file when there is
     * no data, or null on cancel. The callback is then cleared.
     */
    private void handleFileChooserUriResult(int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            scanSavedImage();
            if (data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    fileChooserUriCallback.onReceiveValue(selectedImage);
                } else {
                    fileChooserUriCallback.onReceiveValue(null);
                }
            } else {
                fileChooserUriCallback.onReceiveValue(cameraImageUri);
            }
        } else {
            fileChooserUriCallback.onReceiveValue(null);
        }
        fileChooserUriCallback = null;
    }

    /**
     * Asks MediaScanner to index the camera file by its path so it shows up in the gallery. Any
     * exception, including one from a null cameraImageUri, is only logged.
     */
    private void scanSavedImage() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(cameraImageUri);
        try {
            MediaScanner.scanMedia(activity.getApplicationContext(), cameraImageUri.getPath());
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    /**
     * Inflates the sheet once. The labels are the localized download word plus " HD" or " SD".
     * Must run before showDownloadOptions, which uses hdDownloadText and downloadDialog set here.
     * Dismissing the sheet in any way clears both links.
     */
    private void createDownloadDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialogo_descarga, navDownBar, false);
        hdDownloadText = dialogView.findViewById(R.id.HD_DOWNLOAD);
        hdDownloadText.setText(String.format("%s HD", activity.getString(R.string.download)));
        whatWouldText = dialogView.findViewById(R.id.what_would);
        dialogIcon = dialogView.findViewById(R.id.dialog_icon);
        dialogIcon.setImageResource(R.drawable.no_vid_thumb);
        sdDownloadText = dialogView.findViewById(R.id.SD_download);
        sdDownloadText.setText(String.format("%s SD", activity.getString(R.string.download)));
        watchText = dialogView.findViewById(R.id.Watch);
        whatWouldText.setTypeface(typeface);
        hdDownloadText.setTypeface(typeface);
        sdDownloadText.setTypeface(typeface);
        watchText.setTypeface(typeface);

        hdDownloadText.setOnClickListener(this::onHdDownloadClick);
        sdDownloadText.setOnClickListener(this::onSdDownloadClick);
        dialogView.findViewById(R.id.Watch).setOnClickListener(this::onWatchClick);
        dialogView.findViewById(R.id.close_dialog).setOnClickListener(this::onCloseDialogClick);
        downloadDialog = new DialogSheet(activity, true);
        downloadDialog.setView(dialogView);
        downloadDialog.setOnDismissListener(this::resetVideoUrls);
        downloadDialog.setCancelable(true);
    }

    private void showDownloadOptions() {
        try {
            if (hdVideoUrl != null) {
                if (!hdVideoUrl.isEmpty()) {
                    hdDownloadText.setVisibility(View.VISIBLE);
                    downloadDialog.show();
                }
            } else {
                hdDownloadText.setVisibility(View.GONE);
                downloadDialog.show();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    private String extractVideoUrl(String decodedHtml) {
        decodedHtml = decodedHtml.replace("%3A", ":")
                .replace("%2F", "/")
                .replace("%26", "&")
                .replace("%3F", "?")
                .replace("%3D", "=")
                .replace("?src=", " cut1 ")
                .replace("%25", "%");
        decodedHtml = decodedHtml.substring(decodedHtml.indexOf(" cut1 ") + 6);
        decodedHtml = decodedHtml.replace("&source=", " cut ");
        // Without a source parameter the link runs to the end.
        int end = decodedHtml.indexOf(" cut ");
        decodedHtml = decodedHtml.substring(0, end < 0 ? decodedHtml.length() : end);
        return decodedHtml;
    }

    /**
     * Closes any open sheet. The video paths call it before a new lookup so that an old sheet is
     * not left showing.
     */
    @Override
    public void onDeactivate() {
        try {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            if (errorDialog != null) {
                errorDialog.dismiss();
            }
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        Uri localUri = intent.getData();
        String url = null;

        if (localUri != null && isWebScheme(localUri.getScheme())) {

            try {
                url = new URL(localUri.toString()).toString();
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e1.toString());
                }
            }

            if (url != null && !"".equals(url)) {

                if (url.contains("//www.f")) {
                    url = url.replace("//www.f", "//m.f");
                }
                if (url.contains("//web.f")) {
                    url = url.replace("//web.f", "//m.f");
                }
                if (url.contains("//mbasic.f")) {
                    url = url.replace("//mbasic.f", "//m.f");
                }
                if (url.contains("//facebook.com")) {
                    url = url.replace("//facebook.com", "//m.facebook.com");
                }
                if (url.contains("//fb.com")) {
                    url = url.replace("//fb.com", "//m.fb.com");
                }

                // The host check uses the original URI. Site hosts load in this WebView; other
                // hosts open in FinestWebView, but only while the fragment is not paused and the
                // activity is alive.
                if (isFacebookHost(localUri.getHost())) {
                    webView.stopLoading();
                    webView.loadUrl(url);
                } else if (!paused && activity != null && !activity.isFinishing()) {
                    Base.initialize(activity.getApplicationContext());
                    new FinestWebView.Builder(activity).show(url);
                }
            }
        }
    }

    /**
     * Case-insensitive. A null scheme gives false, because equalsIgnoreCase(null) returns false.
     */
    private static boolean isWebScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Matches the bare domain or any subdomain. For example, "m.facebook.com" and "FB.com" match,
     * while "notfacebook.com" does not, because a suffix match needs the leading dot.
     */
    private static boolean isFacebookHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("facebook.com") || h.endsWith(".facebook.com")
                || h.equals("fb.com") || h.endsWith(".fb.com");
    }

    /**
     * With no back history, asks the activity to show its exit dialog. Otherwise it normally steps
     * back one entry and records the URL. If the current URL equals the one recorded at the last
     * call, the last step back went nowhere, for example a redirect to the same page.
     */
    @Override
    public void goBack() {
        if (webView.canGoBack()) {
            try {
                String url = webView.getUrl();
                if (lastPageUrl.equals(url)) {
                    // Walks the history from the newest entry to the oldest. At every entry whose
                    // URL equals the current one, it tries to move back i+1 steps and stops at the
                    // first jump that succeeds. When a jump is not possible, it clears the history
                    // and shows the exit dialog. Example: size 3 with the current page only at
                    // index 2: -3 is impossible, so the exit dialog appears.
                    WebBackForwardList history = webView.copyBackForwardList();
                    for (int i = history.getSize() - 1; i >= 0; i--) {
                        String hUrl = history.getItemAtIndex(i).getUrl();
                        if (hUrl.equals(url)) {
                            boolean foundOld = false;
                            if (webView.canGoBackOrForward(-(i + 1))) {
                                webView.stopLoading();
                                webView.goBackOrForward(-(i + 1));
                                foundOld = true;
                            } else {
                                webView.clearHistory();
                                activity.showExitDialog();
                            }
                            if (foundOld) {
                                break;
                            }
                        }

                    }
                    lastPageUrl = url;
                } else {
                    // Keep doing goBack() that's in the WebHistory
                    lastPageUrl = url;
                    webView.stopLoading();
                    webView.goBack();
                }
            } catch (Exception e) {
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.loadUrl("https://m.facebook.com");
                lastPageUrl = "";
            }
        } else {
            activity.showExitDialog();
        }

    }

    /**
     * 1234 is the request code used in onShowFileChooser. If neither callback is waiting, an error
     * toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            if (fileChooserUriCallback != null) {
                handleFileChooserUriResult(resultCode, data);
            } else {
                if (fileChooserCallback != null) {
                    handleLegacyFileResult(resultCode, data);
                } else {
                    Toasty.error(activity, getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browser_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_navegador, container, false);
    }

    /**
     * The WebView is destroyed first. paused is set so late callbacks do not open windows. Pending
     * connectivity checks are disposed so their main-thread callbacks do not touch the destroyed
     * view, and the sheets are closed.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        paused = true;
        if (reloadSubscription != null && !reloadSubscription.isDisposed()) {
            reloadSubscription.dispose();
        }
        if (errorSubscription != null && !errorSubscription.isDisposed()) {
            errorSubscription.dispose();
        }
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
            case R.id.action_help_browser:
                startActivity(new Intent(activity
                        , ActividadAyuda.class));
                return true;
            // Logout: the cookie removal runs asynchronously, and its callback clears the cache
            // and loads the start page. clearHistoryOnFinish makes that page's onPageFinished wipe
            // the back history.
            case R.id.action_logout:
                webView.stopLoading();
                clearHistoryOnFinish = true;
                CookieManager.getInstance().removeAllCookies((Boolean value) -> clearCacheAndLoad("https://m.facebook.com", value));
                return true;
            case R.id.action_more_apps:
                IntentHelper.openDeveloperPage(activity);
                return true;
            // Same reload sequence as reloadPage, but it checks for a null WebView and leaves the
            // swipe spinner alone.
            case R.id.action_refresh_webview:
                if (webView != null) {
                    webView.stopLoading();
                    String url = webView.getUrl();
                    if (url == null || url.equals("")) {
                        url = "https://m.facebook.com";
                    }
                    webView.loadUrl("about:blank");
                    webView.stopLoading();
                    webView.loadUrl(url);
                }
                return true;
            case R.id.web_version:
                IntentHelper.openWebsite(activity);
                return true;
            case R.id.action_privacy_policy:
                IntentHelper.openPrivacyPolicy(activity);
                return true;
            case R.id.action_rate:
                AppHelper.rateApp(activity, true);
                return true;
            case R.id.action_share:
                IntentHelper.shareApp(activity);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Skipped while an interstitial is in front, so the page keeps running under the ad.
     * pauseTimers applies to every WebView in the process, not only this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!adShown) {
            paused = true;
            webView.pauseTimers();
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a shown ad too: the next pause pauses the page again.
        adShown = false;
        paused = false;
        webView.onResume();
        webView.resumeTimers();
        // Performs the reload that onReloadLoaded put off because connectivity came back while the
        // fragment was paused.
        if (reloadOnResume) {
            webView.reload();
        }
        reloadOnResume = false;
    }

    /**
     * Saves the WebView's back/forward list into the fragment bundle. onViewCreated and
     * onViewStateRestored restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The order matters: the views and typeface come first because both sheets use them, and the
     * connectivity settings are built before any page can load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        loadPageButton = view.findViewById(R.id.btn_load_page);
        swipeRefresh = view.findViewById(R.id.browserSwipeRefreshLayout);
        webView = view.findViewById(R.id.webView1);
        navDownBar = view.findViewById(R.id.NavDown);
        // Throws with this message if the fragment has no activity yet.
        typeface = Typeface.createFromAsset(Objects.requireNonNull(this.activity, "Require a not null context").getAssets(), "commonfont.otf");
        cookieManager = CookieManager.getInstance();
        // Allows third-party cookies for this WebView, and writes the cookie store to disk once
        // the setting has taken effect.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        if (cookieManager.acceptThirdPartyCookies(webView)) {
            cookieManager.flush();
        }

        createDownloadDialog();
        createErrorDialog();

        swipeRefresh.setOnRefreshListener(this::reloadPage);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The name DOMVid must match the DOMVid.processVideo calls in the injected scripts;
        // renaming either side breaks the video capture.
        webView.addJavascriptInterface(this, "DOMVid");

        webView.setDownloadListener(this::openExternalUrl);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        // Uses cached copies whenever they exist, even stale ones, and goes to the network only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUserAgentString(UserAgents.userAgent());

        if (AppHelper.DEBUG) {
            Log.d(AppHelper.TAG, Objects.requireNonNull(UserAgents.userAgent()));
        }

        inlineVideoEnabled = true;

        webView.setWebViewClient(new WebViewClient() {

            // Result of the connectivity check after an error on a finished page. If the site is
            // reachable, it resumes the timers (unless paused) and ends the check without
            // reloading. If not, it shows the error dialog.
            private void onRetryLoaded(WebView view, Boolean value) {
                if (value) {
                    if (!paused) {
                        view.resumeTimers();
                    }
                    errorSubscription.dispose();
                    errorSubscription = null;
                } else {
                    onRetryError(null);
                }
            }

            // Clearing the field lets the next error start a new check.
            private void onRetryError(Throwable ignored) {
                errorSubscription = null;
                if (!activity.isFinishing()) {
                    errorDialog.show();
                }
            }

            // Result of the check after an error while a page was loading. If the site is
            // reachable, it reloads now, or sets reloadOnResume when paused or detached. If not,
            // it shows the error dialog.
            private void onReloadLoaded(WebView view, Boolean value) {
                try {
                    if (value) {
                        if (paused || activity == null) {
                            reloadOnResume = true;
                        } else {
                            view.onResume();
                            view.resumeTimers();
                            view.reload();
                        }

                        reloadSubscription.dispose();
                        reloadSubscription = null;
                    } else {
                        onReloadError(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing the field lets the next error during loading start a new check.
            private void onReloadError(Throwable ignored) {
                reloadSubscription = null;
                if (!activity.isFinishing()) {
                    errorDialog.show();
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // A direct .mp4 resource turns off the inline rewriting for good and reloads the
                // current page. After that, videos are no longer redirected to the bridge.
                if (url.toLowerCase().contains(".mp4")) {
                    view.getSettings().setUserAgentString(UserAgents.userAgent());
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, " Resources: " + Objects.requireNonNull(UserAgents.userAgent()));
                    }
                    inlineVideoEnabled = false;
                    view.stopLoading();
                    view.loadUrl(view.getUrl());
                } else {
                    // Runs for every resource while rewriting is on. It defines
                    // window.prepareVideo, runs it, and also sets it as window.onload. The script
                    // finds divs whose data-sigil contains inlineVideo, removes that attribute so
                    // the div is not processed again, parses its data-store JSON, and points its
                    // onclick at DOMVid.processVideo(src, videoID).
                    if (inlineVideoEnabled) {
                        // Foul Play: Disable data-sigil
                        view.loadUrl("javascript:(window.prepareVideo = function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;console.log(i);var jsonData = JSON.parse(el[i].dataset.store);var someObjStr = JSON.stringify(jsonData);console.log( someObjStr  );el[i].setAttribute('onClick', 'DOMVid.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
                        view.loadUrl("javascript:(function() { window.onload=prepareVideo; })()");
                    }
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Cookie", "Cookie Session present: " + (cookieManager.getCookie(url) != null));


                pageLoaded = true;
                // Applies the same rewrite once more on the finished page, this time without the
                // console logging.
                if (inlineVideoEnabled) {
                    // Foul Play: Disable data-sigil
                    view.loadUrl("javascript:(function() { var el = document.querySelectorAll('div[data-sigil]');for(var i=0;i<el.length; i++){var sigil = el[i].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[i].dataset.sigil;var jsonData = JSON.parse(el[i].dataset.store);el[i].setAttribute('onClick', 'DOMVid.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');}}})()");
                }

                progressBar.setVisibility(View.INVISIBLE);

                super.onPageFinished(view, url);
                if (clearHistoryOnFinish) {
                    clearHistoryOnFinish = false;
                    view.clearHistory();
                }
            }

            // Marks the page as loading, which sends errors to the reload path, and hides the load
            // button.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
                progressBar.setVisibility(View.VISIBLE);
                loadPageButton.setVisibility(View.GONE);
                super.onPageStarted(view, url, favicon);
            }


            // The API 23 callback also reports errors from subresources. It forwards to the older
            // overload so both API levels follow the same logic.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (activity == null || activity.isFinishing()) {
                    // Haha, we can't do anything.
                    return;
                }

                // Pauses timers and starts one retry check, unless a check of either kind is
                // already pending.
                if (pageLoaded) {
                    view.pauseTimers();
                    if (errorSubscription != null || reloadSubscription != null) {
                        return;
                    }
                    errorSubscription = ReactiveNetwork.checkInternetConnectivity(connectivitySettings)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isReachable ->
                                            onRetryLoaded(view, isReachable)
                                    , throwable ->
                                            onRetryError(throwable)
                            );
                } else {
                    // A page won't workout
                    // Give it another chance
                    if (reloadSubscription != null) {
                        return;
                    }
                    // Only another reload check blocks this one; a pending retry check does not.
                    // The socket check runs on the io scheduler and delivers its result on the
                    // main thread.
                    reloadSubscription = ReactiveNetwork.checkInternetConnectivity(connectivitySettings)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isReachable ->
                                            onReloadLoaded(view, isReachable)
                                    , throwable ->
                                            onReloadError(throwable)
                            );
                }
            }


            // Always returns true, so every navigation is handled here. Video redirects go to the
            // download flow, links outside the site and its CDNs open in FinestWebView, and site
            // links load here with loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String messengerUrl;
                messengerUrl = request.getUrl().toString();
                if (messengerUrl.contains("facebook.com/video_redirect/?src=")) {
                    if (activity != null && !activity.isFinishing()) {

                        String videoId = null;
                        try {
                            // Takes the value of the first "id=" parameter. With no match, videoId
                            // stays null.
                            Pattern regex = Pattern.compile("id=([^&]+)");
                            Matcher matcher = regex.matcher(messengerUrl);
                            if (matcher.find()) {
                                videoId = matcher.group(1);
                            }
                        } catch (PatternSyntaxException exception) {
                            if (AppHelper.DEBUG) {
                                Log.d(AppHelper.TAG, exception.toString());
                            }
                        }

                        // Closes any open sheet, then takes the SD link straight from the redirect
                        // before the HD lookup starts.
                        onDeactivate();
                        sdVideoUrl = extractVideoUrl(messengerUrl).trim();
                        new FetchHdVideoTask(BrowserFragment.this, videoId).execute();
                    }
                    return true;
                } else if (!(messengerUrl.contains("facebook.com/") || messengerUrl.contains("akamaihd.net") || messengerUrl.contains("fbcdn.net") || messengerUrl.contains("fbsbx.com/"))) {
                    if (!messengerUrl.startsWith("http://") && !messengerUrl.startsWith("https://")) {
                        messengerUrl = "https://" + messengerUrl;
                    }

                    if (!paused) {
                        if (activity != null && !activity.isFinishing()) {
                            Base.initialize(activity.getApplicationContext());
                            new FinestWebView.Builder(activity).show(messengerUrl);
                        } else {
                            return true;
                        }
                    }
                    // Once inline rewriting is off, the WebView also steps back after an outside
                    // link opens.
                    if (!inlineVideoEnabled) {
                        view.goBack();
                    }
                } else {
                    view.loadUrl(messengerUrl);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // Returns a fallback poster when the WebView has none. Without an activity, it returns
            // a blank, fully transparent 50×50 bitmap.
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap Bitmapnot = super.getDefaultVideoPoster();
                if (Bitmapnot != null) {
                    return Bitmapnot;
                }
                if (activity != null) {
                    return BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_vid_thumb);
                } else {
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                }
            }

            // Keeps the callback, then opens a chooser with gallery picking as the main option and
            // the camera as an extra option. Returning true means the callback will be answered
            // later through onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                fileChooserCallback = filePathCallback;

                // hh is a 12-hour clock, so 03:00 and 15:00 give the same hour digits in the file
                // name.
                String name = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.getDefault())) + ".jpg";
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                        File.separator + Environment.DIRECTORY_PICTURES + File.separator;
                if (Build.VERSION.SDK_INT >= 23) {
                    // From API 23 the camera gets a content URI. The authority string must match
                    // the provider declared for the app.
                    cameraImageUri = FileProvider.getUriForFile(
                            activity, "cysania.android.fileprovider", new File(path + name));
                } else {
                    cameraImageUri = Uri.fromFile(new File(path + name));
                }

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                Intent contentSelectionIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

                // 1234 must match the check in onActivityResult.
                startActivityForResult(chooserIntent, 1234);

                return true;
            }
        });

        // Each call raises its view above the ones before it, so the load button ends up on top
        // and the progress bar sits above the page.
        swipeRefresh.bringToFront();
        webView.bringToFront();
        progressBar.bringToFront();
        loadPageButton.bringToFront();

        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);

        // Checks connectivity by opening a socket to the mobile host. Both error paths in the
        // WebViewClient use these settings.
        InternetObservingSettings.Builder builder = InternetObservingSettings.builder();
        builder.host("m.facebook.com");
        builder.strategy(new SocketInternetObservingStrategy());
        connectivitySettings = builder.build();

        // With saved state, the earlier history comes back. Otherwise, if showFragmentIfSelected
        // returns false, the first load waits for the button.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            if (!activity.showFragmentIfSelected(this)) {
                loadPageButton.setVisibility(View.VISIBLE);
                loadPageButton.setOnClickListener(view1 -> loadInitialUrl("https://m.facebook.com", view1));
            }
        }

        // Created last, so the download sheet's buttons only find an ad once the view setup is
        // complete.
        interstitialAd = new InterstitialAd(activity);
        AppHelper.loadInterstitial(interstitialAd, activity.getString(R.string.admob_intersitials));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onViewCreated, so a saved bundle is applied to the WebView a second time
        // here.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Called by the page script with src and videoID taken from the element's data-store JSON. The
     * src is used as the SD link as it is, with none of the decoding that extractVideoUrl applies
     * to redirect links.
     */
    @JavascriptInterface
    public void processVideo(String url, String videoId) {
        try {
            // Called on the bridge's thread: the sheets and the lookup task belong to the main one.
            activity.runOnUiThread(() -> {
                onDeactivate();
                sdVideoUrl = url;
                new FetchHdVideoTask(this, videoId).execute();
            });
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    /**
     * Static, and holds the fragment only through a WeakReference, so a lookup still running does
     * not keep a destroyed fragment alive. Must be created and executed on the main thread. The
     * steps run in order: progress dialog, HD scrape in the background, then the sheet.
     */
    private static class FetchHdVideoTask extends AsyncTask<Void, Void, Void> {
        final WeakReference<BrowserFragment> activityRef;
        private final String videoId;
        ProgressDialog progressDialog;
        private String hdUrl;

        FetchHdVideoTask(BrowserFragment activity, String id) {
            activityRef = new WeakReference<>(activity);
            videoId = id;
        }

        private String fetchHdSource(String id) {
            try {
                URL destinationUrl = new URL(id);
                HttpURLConnection conn = (HttpURLConnection) destinationUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", UserAgents.userAgent());
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                conn.disconnect();
                if (sb.length() != 0) {
                    Pattern regex;
                    Matcher matcher;
                    String text = null;
                    regex = Pattern.compile("hd_src\":\"(.*?)\"");
                    matcher = regex.matcher(sb);
                    if (matcher.find()) {
                        text = sb.substring(matcher.start(), matcher.end()).replace("hd_src\":", "");
                    } else {
                        regex = Pattern.compile("hd_src_no_ratelimit\":\"(.*?)\"");
                        matcher = regex.matcher(sb);
                        if (matcher.find()) {
                            text = sb.substring(matcher.start(), matcher.end()).replace("hd_src_no_ratelimit\":", "");
                        } else {
                            regex = Pattern.compile("hd_src:\"(.*?)\"");
                            matcher = regex.matcher(sb);
                            if (matcher.find()) {
                                text = sb.substring(matcher.start(), matcher.end()).replace("hd_src:", "");
                            } else {
                                regex = Pattern.compile("hd_src_no_ratelimit:\"(.*?)\"");
                                matcher = regex.matcher(sb);
                                if (matcher.find()) {
                                    text = sb.substring(matcher.start(), matcher.end()).replace("hd_src_no_ratelimit:", "");
                                }
                            }
                        }
                    }
                    if (text != null) {
                        return text.replace("\\/", "/").replace("\"", "");
                    }
                }
            } catch (Exception e) {
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
            return null;
        }

        /**
         * A null id is written into the URL as the text "null".
         */
        @Override
        public Void doInBackground(Void... args) {
            String fbLink = "https://www.facebook.com/video.php?v=" + videoId;
            hdUrl = fetchHdSource(fbLink);
            return null;
        }

        /**
         * Closes the progress dialog first, even when the fragment is gone. A null result still
         * shows the sheet, but with SD and Watch only.
         */
        @Override
        public void onPostExecute(Void unused) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            try {
                BrowserFragment activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                if (activity.activity == null || activity.activity.isFinishing()) {
                    activity.hdVideoUrl = null;
                } else {
                    activity.hdVideoUrl = hdUrl;
                    activity.showDownloadOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
        }

        /**
         * progressDialog stays null when onPreExecute returned early; the try block covers that
         * case.
         */
        @Override
        protected void onCancelled() {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
        }

        /**
         * Runs on the main thread before the background work. If the fragment or activity is gone,
         * it skips the dialog and leaves it null, which onPostExecute checks for.
         */
        @Override
        protected void onPreExecute() {
            try {
                BrowserFragment activity = activityRef.get();
                if (activity == null || activity.activity == null) {
                    return;
                }
                progressDialog = new ProgressDialog(activity.activity);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(activity.getString(R.string.fetch_video_url));
                if (!activityRef.get().activity.isFinishing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
        }
    }

}
