/*
 * Robolectric tests of the browser tab hosted in MainActivity. Setup grants storage permissions,
 * marks the user as returning and sets a WebView package, then builds the activity and moves the
 * pager to page 1. Each test calls the WebView's client callbacks, menu items or the JavaScript
 * bridge directly. It then checks the bottom sheet shown, the url extra of a started service, the
 * activity started, or the WebView's URL and reload count. Background work is awaited by idling
 * the main looper in a polling loop, and Fetch's default instance is closed after every test.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import app.core.adapter.MainPagerAdapter;
import app.util.UserPrefs;
import cysania.android.R;
import cysania.android.activities.*;
import stub.api.VideoInfoServer;

@RunWith(AndroidJUnit4.class)
public class BrowserTabTest {
    /**
     * A video source that the test only compares and never loads.
     */
    private static final String SD = "http://127.0.0.1:9/sd.mp4";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private MainActivity main;
    private BrowserFragment tab;
    private WebView web;

    @Before
    public void openBrowserTab() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        UserPrefs.setNewUser(app, false);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        // Robolectric's WebView shadow reports this package as the current WebView provider.
        ShadowWebView.setCurrentWebViewPackage(pi);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.viewPager.setCurrentItem(1);
        // Idling lets the pager instantiate page 1; until then MainPagerAdapter.getFragmentAt(1)
        // returns null.
        idle();
        tab = (BrowserFragment) ((MainPagerAdapter) main.viewPager.getAdapter()).getFragmentAt(1);
        web = tab.requireView().findViewById(R.id.webView1);
    }

    @After
    public void closeDownloads() {
        // Closed after each test so no open download instance carries over into the next one.
        com.tonyodev.fetch2.Fetch.Impl.getDefaultInstance().close();
    }

    @Test
    public void loadsMobileSiteAndOffersTheTappedVideo() throws Exception {
        // The load button opens the site's mobile home page in the WebView.
        tab.requireView().findViewById(R.id.btn_load_page).performClick();
        assertEquals("https://m.facebook.com", web.getUrl());
        // a loaded page's videos call the bridge with their source and id
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("DOMVid.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\")"));
        // the page calls the bridge on its own thread
        Thread bridge = new Thread(() -> ((BrowserFragment) shadowOf(web).getJavascriptInterface("DOMVid")).processVideo(SD, "42"));
        bridge.start();
        // join guarantees the bridge call has returned; sheet() then idles the looper so anything
        // posted to the main thread runs.
        bridge.join();
        Dialog sheet = sheet();
        assertEquals(View.GONE, sheet.findViewById(R.id.HD_DOWNLOAD).getVisibility());
        assertTrue(sheet.findViewById(R.id.Watch).isShown());
        sheet.findViewById(R.id.SD_download).performClick();
        // A download starts a service whose url extra carries the chosen source.
        assertEquals(SD, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void hdLookupPatternsAndHdChoice() throws Exception {
        // Five key forms: the first four must yield a URL and the last, an SD key, must yield
        // null.
        String[] keys = {"\"hd_src\":", "hd_src_no_ratelimit\":", "{hd_src:", "hd_src_no_ratelimit:", "sd_src:"};
        VideoInfoServer server = new VideoInfoServer(tmp.getRoot());
        server.start();
        // The private inner task and its members are reached by reflection through open().
        Class<?> type = Class.forName(BrowserFragment.class.getName() + "$FetchHdVideoTask");
        Object task = open(type.getDeclaredConstructor(BrowserFragment.class, String.class)).newInstance(tab, "42");
        for (int i = 0; i < keys.length; i++) {
            Files.write(tmp.newFile("p" + i).toPath(), (keys[i] + "\"http:\\/\\/h\\/" + i + "\",").getBytes());
            assertEquals(i < 4 ? "http://h/" + i : null,
                    open(type.getDeclaredMethod("fetchHdSource", String.class)).invoke(task, server.getBaseUrl() + "plain/p" + i));
        }
        server.stop();
        // The task's page is on facebook.com, out of reach: run its steps with a found URL.
        open(type.getDeclaredMethod("onPreExecute")).invoke(task);
        // hdUrl is set as if the lookup had found it, so onPostExecute offers HD and that button
        // starts the service with it.
        open(type.getDeclaredField("hdUrl")).set(task, "http://h/0");
        open(type.getDeclaredMethod("onPostExecute", Void.class)).invoke(task, (Object) null);
        sheet().findViewById(R.id.HD_DOWNLOAD).performClick();
        assertEquals("http://h/0", shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void linkRouting() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The src parameter is percent-decoded and cut at &source: %3F and %3D decode to ? and =,
        // giving .../v.mp4?e=1 in the sheet.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://m.facebook.com/video_redirect/?src="
                + "http%3A%2F%2F127.0.0.1%3A9%2Fv.mp4%3Fe%3D1&source=m_redirect&id=42")));
        sheet().findViewById(R.id.Watch).performClick();
        Intent watch = started(VideoPlayerActivity.class.getName());
        assertEquals("http://127.0.0.1:9/v.mp4?e=1", watch.getStringExtra("sd_videoUrl"));
        // Watching from the sheet passes transmitido true, where the download list passes false.
        assertTrue(watch.getBooleanExtra("transmitido", false));

        // a redirect with no source parameter: its src runs to the end
        idle();
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://m.facebook.com/video_redirect/?src=http%3A%2F%2F127.0.0.1%3A9%2Fw.mp4")));
        sheet().findViewById(R.id.Watch).performClick();
        assertEquals("http://127.0.0.1:9/w.mp4", started(VideoPlayerActivity.class.getName()).getStringExtra("sd_videoUrl"));

        assertTrue(client.shouldOverrideUrlLoading(web, request("example.org/page")));
        assertEquals("https://example.org/page", started("com.thefinestartist.finestwebview.FinestWebViewActivity").getStringExtra("url"));

        // A link on the site itself stays in the WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://m.facebook.com/groups")));
        assertEquals("https://m.facebook.com/groups", web.getUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refreshLogoutBackAndLoadError() throws Exception {
        SwipeRefreshLayout swipe = tab.requireView().findViewById(R.id.browserSwipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) open(SwipeRefreshLayout.class.getDeclaredField("mListener")).get(swipe)).onRefresh();
        assertEquals("https://m.facebook.com", web.getUrl());
        // The spinner must have stopped within one second of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());

        // Logout must clear the site's cookies and return to the home page.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        web.loadUrl("https://m.facebook.com/me");
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
        assertEquals("https://m.facebook.com", web.getUrl());

        // Back walks the WebView history first; the second back is expected to show the exit
        // dialog instead.
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/a");
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/b");
        main.onBackPressed();
        assertEquals("https://m.facebook.com/a", web.getUrl());
        main.onBackPressed();
        idle();
        assertTrue(find(ShadowDialog.getLatestDialog(), R.string.exit_title).isShown());

        // A load error checks the host by name: here its socket check is pointed at this machine.
        Field check = open(BrowserFragment.class.getDeclaredField("connectivitySettings"));
        InternetObservingSettings given = (InternetObservingSettings) check.get(tab);
        assertEquals("m.facebook.com", given.host());
        // A port that was bound and then released, so nothing listens on it and the check fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Keeps the tab's own strategy and changes only the host and port.
        check.set(tab, InternetObservingSettings.builder().host("localhost").port(closed.getLocalPort()).strategy(given.strategy()).build());
        // unreachable: the error sheet
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, -2, "net::ERR", "https://m.facebook.com");
        Dialog error = sheet();
        assertTrue(find(error, R.string.error_desc).isShown());
        error.dismiss();
        // a later error is checked again
        client.onReceivedError(web, -2, "net::ERR", "https://m.facebook.com");
        // The same dialog instance comes back, so the tab reuses one error sheet.
        assertSame(error, sheet());
        error.dismiss();
        // reachable, page not loaded: reloaded, no sheet
        try (ServerSocket up = new ServerSocket(0)) {
            check.set(tab, InternetObservingSettings.builder().host("localhost").port(up.getLocalPort()).strategy(given.strategy()).build());
            client.onPageStarted(web, "https://m.facebook.com", null);
            client.onReceivedError(web, -2, "net::ERR", "https://m.facebook.com");
            // The check runs off the main thread, so this polls for up to 10 s and idles the
            // looper so the result is delivered.
            for (int i = 0; i < 100 && shadowOf(web).getReloadInvocations() == 0; i++) {
                Thread.sleep(100);
                idle();
            }
        }
        // Exactly one reload happened, and the dismissed error sheet stayed closed.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(error.isShowing());
    }

    @Test
    public void fileChooserResultReachesCallback() throws Exception {
        // As on a device, storage holds the public folders; FileProvider drops older tests' roots.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
        ((Map<?, ?>) open(FileProvider.class.getDeclaredField("sCache")).get(null)).clear();
        Uri[][] got = new Uri[1][];
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Round 0 returns a picked image, round 1 an OK result with no data, and round 2 a cancel.
        Intent[] results = {new Intent().setData(picked), null, null};
        for (int i = 0; i < 3; i++) {
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> got[0] = value, null));
            ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
            // The chooser's first initial intent is the camera, whose output Uri must come from
            // the app's FileProvider.
            Intent camera = (Intent) sent.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("cysania.android.fileprovider", output.getAuthority());
            shadowOf(main).receiveResult(sent.intent, i < 2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[i]);
            // Expected callback values: the picked Uri, then the camera output when OK came with
            // no data, then null on cancel.
            assertArrayEquals(new Uri[][]{{picked}, {output}, null}[i], got[0]);
        }
    }

    @Test
    public void menuItems() {
        // Refreshing from the menu reloads the home page.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh_webview));
        assertEquals("https://m.facebook.com", web.getUrl());
        int[] ids = {R.id.action_help_browser, R.id.action_more_apps, R.id.web_version, R.id.action_privacy_policy,
                R.id.action_rate, R.id.action_share};
        // Each menu item must start an activity whose intent URI contains the matching text.
        String[] shown = {".ActividadAyuda", "developer?id=", "video-site.example", "privacy_policy",
                "market://details?id=cysania.android", "action.CHOOSER"};
        for (int i = 0; i < ids.length; i++) {
            shadowOf(main).clickMenuItem(ids[i]);
            assertTrue(shadowOf(main).getNextStartedActivity().toUri(0).contains(shown[i]));
        }
    }

    /**
     * Takes the next started activity and checks that it targets the given class.
     */
    private Intent started(String screen) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen, next.getComponent().getClassName());
        return next;
    }

    /**
     * Makes a private field, method or constructor usable by reflection and returns it for
     * chaining.
     */
    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }

    /**
     * Every proxy method returns the parsed Uri, so the proxy serves only callers of getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    /**
     * Returns the first view in the dialog's window whose text contains the string resource;
     * get(0) throws if there is none.
     */
    private static View find(Dialog dialog, int text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** The sheet shown, waiting up to 10 s for background work. */
    private static Dialog sheet() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing bottom sheet counts, not a dismissed one or another kind of dialog.
            if (d instanceof BottomSheetDialog && d.isShowing()) return d;
            Thread.sleep(100);
        }
        throw new AssertionError("no sheet shown");
    }

    /**
     * Runs every task due now on the main looper; delayed tasks keep waiting.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
