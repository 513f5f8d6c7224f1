/*
 * Runs the main screen: a non-swiping ViewPager of BrowserBase pages with a TabLayout, plus the
 * startup work around it. onCreate requests the consent status, whose answer reaches
 * onConsentUpdated and then applyConsent to start the analytics and ad SDKs. It also registers
 * remote-config defaults and fetches them ten seconds later to decide on an update popup. It stops
 * early if no WebView package exists or storage permissions are missing, sending the latter case
 * to ActividadAyuda. Incoming intents are mapped by getIntentType to a page index kept in
 * intentType, and currentFragment tracks the visible page so it can be deactivated before another
 * is activated.
 */
package cysania.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.webkit.WebViewCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tonyodev.fetch2.database.FetchDatabaseManagerImpl;

import lib.anim.core.ViewAnimator;
import lib.consent.core.ConsentConfig;
import lib.consent.core.ConsentForm;
import lib.consent.core.ConsentHelper;
import lib.consent.core.ConsentInfo;
import lib.consent.core.ConsentPermission;
import lib.consent.core.ConsentStatus;
import lib.consent.core.error.ConsentError;
import com.tonyodev.fetch2.CompletedDownload;
import com.tonyodev.fetch2.Fetch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.core.adapter.MainPagerAdapter;
import app.listener.DownloadListener;
import app.browser.BrowserBase;
import app.util.AdsInitializer;
import app.util.AppHelper;
import app.util.RatePromptHelper;
import common.app.utils.AppOpenManager;

import toast.styled.widget.Toaster;

import pub.devrel.easypermissions.EasyPermissions;

import cysania.android.R;
import cysania.android.app.AppClass;
import cysania.android.views.NoSwipeViewPager;

public class MainActivity extends BaseActivity implements ConsentHelper.Listener {


    public NoSwipeViewPager viewPager;
    /**
     * Last page known to be visible. It is set by the posted update in onCreate, by the page
     * listener, dispatchIntent and onNewIntent, and stays null until the first of these runs.
     */
    BrowserBase currentFragment;
    FetchDatabaseManagerImpl fetchManager;
    /**
     * Stored by registerListener and never read in this class.
     */
    DownloadListener downloadListener;
    TabLayout tabLayout;
    MainPagerAdapter pagerAdapter;
    androidx.appcompat.app.AlertDialog exitDialog;
    public FirebaseRemoteConfig remoteConfig;
    HashMap<String, Object> defaultConf;
    ConsentForm form;
    private SharedPreferences prefs;
    private AppOpenManager startupHelper;

    /**
     * Page index taken from the current intent by getIntentType: 0, 1 or 2 for a recognised share,
     * view or content request, and -1 otherwise. onNewIntent uses it directly as the pager
     * position.
     */
    private int intentType = -1;

    /**
     * Remote-config keys. onCreate registers defaults under these names, and getPopupEnabled,
     * getLinkUrl and getVersionCode read them back.
     */
    String popupOn = "enable_popup";
    String linkUp = "link_url";
    String cosYo = "version_code";

    @Override
    public void onConsentUpdated(ConsentInfo consentInfo, boolean isNewState) {
        // isNewState separates a freshly chosen status from one already stored. Only a fresh
        // NO_CONSENT shows the toast.
        if (isNewState) {
            switch (consentInfo.getStatus()) {
                case NO_CONSENT:
                    Toast.makeText(this, "User does NOT accept ANY ads - depending on your setup he may want to buy the app though, handle this!", Toast.LENGTH_LONG).show();
                    break;
                case NON_PERSONAL_CONSENT_ONLY:
                    // In this case the comparison is always false, so the non-personalised setup
                    // runs.
                    this.applyConsent(consentInfo.getStatus() == ConsentStatus.PERSONAL_CONSENT);
                    break;
                case AUTOMATIC_PERSONAL_CONSENT:
                case PERSONAL_CONSENT:
                    this.applyConsent(consentInfo.getStatus().isPersonalized());
                default:
                    break;
            }
        } else {
            // A status that was already stored reapplies the same setup without any toast.
            // NO_CONSENT and other statuses do nothing on this path.
            switch (consentInfo.getStatus()) {
                case AUTOMATIC_PERSONAL_CONSENT:
                case PERSONAL_CONSENT:
                case NON_PERSONAL_CONSENT_ONLY:
                    this.applyConsent(consentInfo.getStatus().isPersonalized());
            }
        }

    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // From API 21 through 25 the override configuration is dropped instead of being handed to
        // the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            //Do nothing
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }


    @Override
    public void onConsentUpdateFailed(ConsentError error) {
        // Falls back to showing the consent form with the error text, using the form that
        // initConsentForm built.
        ConsentHelper.getInstance().showConsentForm(this, this.form, error.getMessage());
    }


    /**
     * Method that scans downloaded videos in app specific folder
     */
    public void scanDownloadedVideos() {

        // Only the package-named subfolder of the public Downloads directory is scanned. A missing
        // folder, a null listing or an empty listing returns before anything is registered or
        // scanned.
        File targetDirector = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getPackageName());
        ArrayList<String> paths = new ArrayList<>();
        if (!targetDirector.isDirectory()) {
            return;
        }
        File[] files = targetDirector.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        ArrayList<CompletedDownload> list = new ArrayList<>();
        Fetch fetch = Fetch.Impl.getDefaultInstance();
        // Sorted oldest first by modification time, so completed downloads are added in that
        // order.
        Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        for (File file : files) {
            String path = file.getAbsolutePath();
            // Every .mp4 goes to the media scanner. It becomes a request only when fetchManager is
            // set and getByFile(path) returns null, so a null fetchManager still scans but enqueues
            // nothing.
            if (path.endsWith(".mp4")) {
                paths.add(path);
                if (fetchManager != null && fetchManager.getByFile(path) == null) {
                    CompletedDownload request = new CompletedDownload();
                    // Every request built here carries the same group, 789987.
                    request.setGroup(789987);
                    request.setFile(path);
                    list.add(request);
                }
            }
        }
        // The collected records go to the default Fetch instance in one call. Then every .mp4
        // path, whether newly registered or not, is passed to the media scanner so the system
        // media index picks it up. This runs on the worker thread started in onCreate.
        fetch.addCompletedDownloads(list, true, null, null);
        MediaScannerConnection.scanFile(getApplicationContext(), paths.toArray(new String[0]), null, null);
    }

    /**
     * Method that inits Ads SDK
     */
    public void applyConsent(boolean vendorConsent) {

        // The consent flag is stored before any SDK is touched, whichever branch follows.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("consent_given", true);
        edit.apply();
        // Both branches initialise the same SDKs. They differ only in the three FacebookSdk
        // collection switches, which are on with vendor consent and off without it.
        if (vendorConsent) {
            FirebaseApp.initializeApp(this);
            FacebookSdk.fullyInitialize();
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }

            });

            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            AppEventsLogger.activateApp(getApplication());
        } else {
            FacebookSdk.fullyInitialize();
            FirebaseApp.initializeApp(this);
            FacebookSdk.setAdvertiserIDCollectionEnabled(false);
            FacebookSdk.setAutoInitEnabled(false);
            FacebookSdk.setAutoLogAppEventsEnabled(false);
            AppEventsLogger.activateApp(getApplication());
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }

            });
        }
        // Runs after either branch, so the ads helper always starts once the SDKs are initialised.
        AdsInitializer.initAds(this);
    }


    private void finishOnCancel(DialogInterface dialog) {
        finish();
    }


    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }


    private void handleDeferredIntent(Intent intent) {
        dispatchIntent(intent);
    }


    /**
     * Runs whether or not the fetch succeeded. remoteConfig then holds either the newly activated
     * values or the defaults from onCreate, and the popup check reads from it either way.
     */
    private void onFetchComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
            boolean updated = task.getResult();
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, "Config params updated: " + updated);
                Log.d(AppHelper.TAG, "Fetch Exitoso");
            }
        } else {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, "Fetch Failed");
            }
        }
        getVersionCode();
        getLinkUrl();
        getPopupEnabled();
        showUpdatePopupIfNeeded();
    }


    /**
     * Open the provided URL from the APK update.
     */
    private void openLink(View view) {
        try {
            // getLinkUrl falls back to the default address when the key is empty. Any failure to
            // open the link shows a toast and closes the activity.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLinkUrl()));
            intent.setData(Uri.parse(getLinkUrl()));
            startActivity(intent);
        } catch (Exception ex) {
            Toaster.makeText(this, getString(R.string.error) + " Try again", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The result is used as a page index by onNewIntent and compared with each page's "index"
     * argument in showFragmentIfSelected.
     */
    private int getIntentType(Intent intent) {
        if (intent == null) {
            return -1;
        }
        if (AppHelper.DEBUG) {
            Log.i(AppHelper.TAG, " getIntentVoid() " + intent);
        }
        String intentAction = intent.getAction();
        String intentType = intent.getType();

        //Intent Action View
        if (Intent.ACTION_VIEW.equals(intentAction)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String link = null;
                try {
                    // Rebuilding the link from scheme, host and path drops the query and fragment,
                    // so the match below sees only host and path. An unrecognised scheme throws
                    // MalformedURLException and leaves link null.
                    link = new URL(uri.getScheme(), uri.getHost(), uri.getPath()).toString();
                } catch (MalformedURLException e) {
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, e.toString());
                    }
                }
                // A view intent whose link contains one of the listed host fragments maps to page
                // 1. Example: a link on host fb.watch with path /abc contains "fb.watch/" and
                // returns 1.
                if ((link != null) && (link.toLowerCase().contains("facebook.com/") ||
                        link.toLowerCase().contains("fb.com/") || link.contains("m.facebook.com/") || link.contains("web.facebook.com/") || link.contains("mbasic.facebook.com/") || link.contains("fb.watch/"))) {
                    return 1;
                }
            }
        } else if (Intent.ACTION_SEND.equals(intentAction) && intentType != null) {
            // Only a plain-text share is inspected. Its text, rather than intent data, must
            // contain one of the same fragments to map to page 0.
            if ("text/plain".equals(intentType)) {
                String link = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (link != null && (link.toLowerCase().contains("facebook.com/") || link.toLowerCase().contains("fb.com/") || link.contains("m.facebook.com/") || link.contains("web.facebook.com/") || link.contains("mbasic.facebook.com/") || link.contains("fb.watch/"))) {
                    return 0;
                }
            }
        }
        //Intent Action Get Content
        else if (Intent.ACTION_GET_CONTENT.equals(intentAction)) {
            if ((intentType != null) && ("video/*".equals(intentType) || "video/mp4".equals(intentType) || "*/*".equals(intentType))) {
                return 2;
            }
        }

        if (AppHelper.DEBUG) {
            Log.i(AppHelper.TAG, "asd " + this.intentType);
        }
        return -1;
    }


    /**
     * To handle the intents send through other applications
     *
     * @param browser currently active browser fragment
     */
    private void handleIntentInFragment(BrowserBase browser) {
        browser.handleIntent(getIntent());
    }


    private void finishOnConfirm(DialogInterface dialog, int i) {
        finish();
    }


    private void dismissExitDialog(DialogInterface dialog, int i) {
        exitDialog.dismiss();
    }


    /**
     * Scan downloaded files
     */
    private void scanDownloads() {
        try {
            scanDownloadedVideos();
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
    }

    /**
     * Stores current visible fragment in a global variable
     */
    private void updateCurrentFragment() {
        // Reads the visible page from the adapter; it is posted from onCreate so the pager has
        // laid out its first page first.
        currentFragment = pagerAdapter.getCurrentFragment(viewPager);
    }


    private void finishOnOk(DialogInterface dialog, int which) {
        finish();
    }


    public void dispatchIntent(Intent intent) {
        // Re-reads the visible page before forwarding. Only recognised intents reach the fragment;
        // an unrecognised one launched from a notification just returns the pager to page 0.
        // Exceptions from the fragment, including a null page, are logged and dropped.
        currentFragment = pagerAdapter.getCurrentFragment(viewPager);
        if (intentType != -1) {
            try {
                currentFragment.handleIntent(intent);
            } catch (Exception e) {
                if (AppHelper.DEBUG) {
                    Log.d(AppHelper.TAG, e.toString());
                }
            }
        } else if (intent.getBooleanExtra("launched_from_notification", false)) {
            viewPager.setCurrentItem(0);
        }
    }


    public void fetchRemoteConfig() {
        // The completion listener is bound to this activity, so the Tasks API drops it once the
        // activity stops.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> onFetchComplete(task));
    }


    public void showTabBadge() {
        // The badge is only shown while page 0 is not the one shown.
        if (viewPager.getCurrentItem() != 0) {
            // Page 0 is the only tab that carries a badge; hideTabBadge clears it when that page
            // is selected.
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
                badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                badgeDrawable.setVisible(true);
            }
        }
    }


    public String getLinkUrl() {
        // An empty value falls back to the same address that onCreate registers as the default.
        if (remoteConfig.getString(linkUp).isEmpty()) {
            return "https://appmaker.example";
        } else {
            return remoteConfig.getString(linkUp);
        }
    }


    public void showUpdatePopupIfNeeded() {
        // The popup needs the remote version code to exceed the fixed threshold and the popup flag
        // to parse as true. Example: the default "229" is not above 210040103, so no popup appears
        // until the remote value is larger. A non-numeric value makes Long.parseLong throw.
        if (Long.parseLong(getVersionCode()) > Long.parseLong("210040103")) {
            if (Boolean.parseBoolean(getPopupEnabled())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.popup_dialog, null);
                builder.setView(view);
                final TextView confirmUpdateBtn = view.findViewById(R.id.btn_update);
                final Dialog showUpdate = builder.create();
                // Not cancelable, so the update button, which opens the link, is the only control
                // it offers.
                showUpdate.setCancelable(false);
                Window window = showUpdate.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.windowAnimations = R.style.DialogAnimationTheme;
                }
                ViewAnimator viewAnimator = ViewAnimator.of(confirmUpdateBtn);
                viewAnimator.setScaleRange(0, 0.89F);
                viewAnimator.setDuration(50);
                viewAnimator.setStartDelay(125);
                // The dialog is skipped when the activity is already finishing.
                if (!MainActivity.this.isFinishing()) {
                    showUpdate.show();
                }
                confirmUpdateBtn.setOnClickListener(view1 -> openLink(view1));
            }
        }
    }


    void initConsentForm() {
        // requestUpdate reports back through this activity's Listener methods.
        // onConsentUpdateFailed reuses form, so form must be assigned before the request is made.
        form = new ConsentForm(
                ConsentConfig.APP_ID,
                ConsentConfig.PUBLISHER,
                ConsentConfig.PLATFORM,
                ConsentConfig.REGION,
                ConsentConfig.LOCALE,
                ConsentConfig.STORE
        );
        form.addPermission(ConsentPermission.INTERNET);
        form.setPrivacyPolicyUrl("https://appmaker.example/apps-privacy-policy/privacy_policy_video_downloader_for_facebook.html");
        form.setPublisherId(getResources().getString(R.string.admob_publisher_id));
        form.setPersonalizedAdsEnabled(true);
        form.setNonPersonalizedAdsEnabled(true);
        form.setAdsEnabled(true);
        form.setTagForChildDirected(true);

        // The answer arrives later in onConsentUpdated or onConsentUpdateFailed, not as a return
        // value.
        ConsentHelper.getInstance().requestUpdate(this, this.form);
    }

    public void hideTabBadge() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null) {
            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setVisible(false);
        }
    }


    /**
     * To Exit the app if user is in root page
     */
    public void showExitDialog() {
        // Yes finishes the activity. No dismisses through the stored exitDialog reference, which
        // onNewIntent also dismisses.
        if (!MainActivity.this.isFinishing()) {
            View view = getLayoutInflater().inflate(R.layout.actividad_dialogo_salir, null);
            exitDialog = new MaterialAlertDialogBuilder(MainActivity.this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setView(view)
                    .setTitle(getString(R.string.exit_title))
                    .setPositiveButton(R.string.confirm_yes, (dialog, which) -> MainActivity.this.finishOnConfirm(dialog, which))
                    .setNegativeButton(getString(R.string.confirm_no), (dialog, which) -> MainActivity.this.dismissExitDialog(dialog, which))
                    .show();
        }
    }

    public String getPopupEnabled() {
        // The popup check parses this with Boolean.parseBoolean, so only "true" in any letter case
        // turns it on.
        if (remoteConfig.getString(popupOn).isEmpty()) {
            return "false";
        } else {
            return remoteConfig.getString(popupOn);
        }
    }

    public String getVersionCode() {
        // An empty value maps to "0", which never passes the popup threshold.
        if (remoteConfig.getString(cosYo).isEmpty()) {
            return "0";
        } else {
            return remoteConfig.getString(cosYo);
        }
    }

    /**
     * Method to control back press overriding
     */
    @Override
    public void onBackPressed() {
        try {
            // The visible page handles back itself. Any exception from goBack, including one
            // caused by a null page, shows the exit dialog instead.
            pagerAdapter.getCurrentFragment(viewPager).goBack();
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
            showExitDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_principal);
        // Holds the consent flag that applyConsent writes.
        prefs = this.getSharedPreferences("EfigeniaStudiosVideoDownloaderEs", Context.MODE_PRIVATE);

        // Requested before the early returns below, so the consent flow runs even when this
        // activity then finishes.
        initConsentForm();

        RatePromptHelper.maybeShowRatePrompt(this);
        FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        // 18000 seconds, so at most one real fetch every five hours.
        configSettings.setMinimumFetchIntervalInSeconds(18000L);
        FirebaseRemoteConfigSettings confSet = configSettings.build();
        remoteConfig.setConfigSettingsAsync(confSet);
        defaultConf = new HashMap<>();
        defaultConf.put(popupOn, "false");
        defaultConf.put(linkUp, "https://appmaker.example");
        defaultConf.put(cosYo, "229");
        remoteConfig.setDefaultsAsync(defaultConf);

        // No WebView available while it is being updated
        if (WebViewCompat.getCurrentWebViewPackage(this) == null) {
            androidx.appcompat.app.AlertDialog.Builder builder = new MaterialAlertDialogBuilder(MainActivity.this);
            builder.setMessage(getString(R.string.webview_is_updating))
                    .setPositiveButton(R.string.confirm_ok, (dialog, which) -> finishOnOk(dialog, which))
                    .setOnCancelListener(dialog -> finishOnCancel(dialog))
                    .setOnDismissListener(dialog -> finishOnDismiss(dialog));
            if (!MainActivity.this.isFinishing()) {
                builder.show();
            }
            // Returns before the pager is built, so every pager-related field stays null on this
            // path.
            return;
        }

        //Show tutorial if permissions are not granted
        if (!EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            // The current intent is forwarded with its class swapped, so a shared link survives
            // the detour and comes back when ActividadAyuda restarts this activity.
            Intent i2 = getIntent();
            i2.setClass(this, ActividadAyuda.class);
            i2.putExtra("comenzarActividad", true);
            startActivity(i2);
            finish();
            return;
        }
        Toolbar toolbar = (MaterialToolbar) findViewById(R.id.mainToolBar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setTitle(getString(R.string.app_name));
        // Computed before the adapter exists. The notification check and onNewIntent later rely on
        // it to pick the page.
        intentType = getIntentType(getIntent());
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        // Paging is switched off and old listeners are cleared before adding the one that keeps
        // currentFragment in step.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(1);
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }


            @Override
            public void onPageSelected(int position) {
                // Posted so the adapter's current fragment matches the new position by the time it
                // is read.
                viewPager.post(() -> onPageChangedHandled(position));
            }

            private void onPageChangedHandled(int position) {
                if (position == 0) {
                    hideTabBadge();
                }
                // Before any page has been recorded, page 0 is treated as the one to deactivate.
                if (currentFragment == null) {
                    currentFragment = pagerAdapter.getFragmentAt(0);
                }
                try {
                    currentFragment.onDeactivate();
                } catch (Exception e) {
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, e.toString());
                    }
                }
                currentFragment = pagerAdapter.getCurrentFragment(viewPager);
                try {
                    currentFragment.onActivate();
                } catch (Exception e) {
                    if (AppHelper.DEBUG) {
                        Log.d(AppHelper.TAG, e.toString());
                    }
                }
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(viewPager);

        // Scan downloads
        fetchManager = new FetchDatabaseManagerImpl(this);
        new Thread(() -> {
            MainActivity.this.scanDownloads();
        }).start();
        viewPager.post(() -> MainActivity.this.updateCurrentFragment());
        // A notification launch goes to page 0 only when the intent itself was not recognised.
        if (getIntent().getBooleanExtra("launched_from_notification", false) && intentType == -1) {
            viewPager.setCurrentItem(0);
        }
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Delayed by 10000 ms on the main looper; the result ends up in onFetchComplete.
            mHandler.postDelayed(this::fetchRemoteConfig, 10000L);
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, "fetchRemoteConfig Executed");
            }

        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        startupHelper = ((AppClass) getApplication()).getAd();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Recomputed first, because the page switch and dispatchIntent below both read intentType.
        intentType = getIntentType(intent);
        // The previously recorded page and the now-visible page are both deactivated; when they
        // are the same page, it receives onDeactivate twice.
        if (currentFragment != null) {
            currentFragment.onDeactivate();
        }
        try {
            currentFragment = pagerAdapter.getCurrentFragment(viewPager);
            currentFragment.onDeactivate();
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        // viewPager is null when onCreate returned early; the intent is then stored but not
        // dispatched.
        if (viewPager != null) {
            if (intentType != -1) {
                viewPager.setCurrentItem(intentType);
            }
            // Posted so dispatchIntent runs after the page switch has taken effect.
            viewPager.post(() -> handleDeferredIntent(intent));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Null when onCreate returned early (no WebView, or no storage permissions).
        if (startupHelper != null) {
            startupHelper.refresh();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        // Restored after the superclass. A missing key or an absent pager leaves the pager in its
        // default state.
        Parcelable savedInstance = savedInstanceState.getParcelable("viewPagerState");
        if (savedInstance != null && viewPager != null) {
            viewPager.onRestoreInstanceState(savedInstance);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stored under the key that both restore methods read. Any failure, such as a null
            // pager after an early return, only skips saving it.
            outState.putParcelable("viewPagerState", viewPager.onSaveInstanceState());
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        try {
            outState.putParcelable("viewPagerState", viewPager.onSaveInstanceState());
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        try {
            super.onRestoreInstanceState(savedInstanceState, persistentState);
        } catch (Exception e) {
            if (AppHelper.DEBUG) {
                Log.d(AppHelper.TAG, e.toString());
            }
        }
        // This variant may receive a null bundle, so it returns before reading from it.
        if (savedInstanceState == null) {
            return;
        }
        Parcelable savedInstance = savedInstanceState.getParcelable("viewPagerState");
        if (savedInstance != null && viewPager != null) {
            viewPager.onRestoreInstanceState(savedInstance);
        }
    }


    /**
     * The URL tab registers itself here as the handler of the download list's item actions.
     */
    public void registerListener(DownloadListener listener) {
        downloadListener = listener;
    }


    public boolean showFragmentIfSelected(BrowserBase browser) {
        // A page without arguments counts as index 0, and one lacking the "index" key as -2, which
        // intentType never equals. Example: with intentType 1 and a page whose index is 1, the
        // pager switches to page 1 and that page's handleIntent gets the current intent.
        int currentTabIndex = 0;
        if (browser.getArguments() != null) {
            currentTabIndex = browser.getArguments().getInt("index", -2);
        }
        if (intentType != currentTabIndex) {
            return false;
        }
        BrowserBase browserBase = currentFragment;
        if (browserBase != null) {
            browserBase.onDeactivate();
        }
        viewPager.setCurrentItem(currentTabIndex);
        if (AppHelper.DEBUG) {
            Log.i(AppHelper.TAG, intentType + " <-> " + currentTabIndex);
        }
        // Posted so the page receives the intent only after the pager has moved to it.
        viewPager.post(() -> handleIntentInFragment(browser));
        return true;
    }
}
