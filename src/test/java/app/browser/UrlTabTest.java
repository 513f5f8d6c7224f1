/*
 * Drives the main screen under Robolectric against two local HTTP servers: a video-info stub that
 * serves three zero-filled files from a temp folder, and a plain server whose /slow path stops
 * halfway through its body so a download stays in progress. setUp grants storage permissions,
 * marks the user as not new and installs a WebView package, so that MainActivity opens straight
 * onto its tabs. tearDown releases the stalled response before it closes the shared Fetch instance
 * and both servers. Each test acts through views, then uses idle and waitFor to run the
 * main-looper work that background threads post. It then checks the latest dialog, toast, started
 * intent or list item.
 */
package app.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.database.FetchDatabaseManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.util.UserPrefs;
import cysania.android.R;
import cysania.android.activities.ActividadAyuda;
import cysania.android.activities.MainActivity;
import cysania.android.activities.VideoPlayerActivity;
import cysania.android.service.ServicioDescargas;
import stub.api.VideoInfoServer;

/** Main screen, URL tab and download list. */
@RunWith(AndroidJUnit4.class)
@Config(qualifiers = "h1200dp") // room for three list items
public class UrlTabTest {
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Gates the second half of every /slow response and is counted down only in tearDown. Until
     * then a download of /slow sits at half its length, which lets the progress, pause, resume and
     * cancel checks see it mid-file.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The public Downloads subfolder that the download list reads. Tests put stored videos here
     * with write() before the activity starts.
     */
    private final File downloads = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS), "cysania.android");
    private VideoInfoServer api;
    private HttpServer web;
    private String webUrl;

    @Before
    public void setUp() throws Exception {
        // Without WRITE_EXTERNAL_STORAGE the main screen hands over to ActividadAyuda and
        // finishes, as mainScreenWithoutWebViewOrPermissions checks.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        UserPrefs.setNewUser(ctx, false);
        // With no current WebView package the main screen shows the webview_is_updating dialog
        // instead of its tabs.
        ShadowWebView.setCurrentWebViewPackage(webView());
        File folder = Files.createTempDirectory("videos").toFile();
        // Sizes chosen so the sheet's labels can be checked: 3000 bytes / 1024 = 2.93, shown as
        // "2.9 KB", and 5000 / 1024 = 4.88, shown as "4.9 KB". vid2 gets no _hd file, so its HD
        // button is hidden.
        write(new File(folder, "vid1.mp4"), 3000, 0);
        write(new File(folder, "vid1_hd.mp4"), 5000, 0);
        write(new File(folder, "vid2.mp4"), 2000, 0);
        api = new VideoInfoServer(folder);
        api.start();
        // Set before any activity starts. Single tests later override the tab's own apiBaseUrl
        // field directly.
        System.setProperty("cysania.apiBaseUrl", api.getBaseUrl());
        // /slow sends half of 8 KB and holds the rest until release; anything else answers "hello"
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a /slow handler blocked on the
        // latch never holds up the next request.
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/", this::serve);
        web.start();
        // Port 0 asked the system for a free port, so the URL is built from the port actually
        // bound.
        webUrl = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Counted down first, so a /slow handler still waiting returns at once instead of holding
        // its thread for up to 10 s.
        release.countDown();
        Fetch.Impl.getDefaultInstance().close();
        api.stop();
        web.stop(0);
    }

    private void serve(HttpExchange ex) {
        // The body length is declared up front: 8192 for /slow, 5 for anything else. A /slow
        // client therefore receives 4096 bytes, then waits for a rest that only the latch
        // releases.
        try (OutputStream out = ex.getResponseBody()) {
            boolean slow = ex.getRequestURI().getPath().equals("/slow");
            ex.sendResponseHeaders(200, slow ? 8192 : 5);
            out.write(slow ? new byte[4096] : "hello".getBytes());
            out.flush();
            // If the latch times out after 10 s, the rest is never written and the response stays
            // short of its declared length.
            if (slow && release.await(10, TimeUnit.SECONDS)) {
                out.write(new byte[4096]);
            }
        } catch (Exception ignored) {
            // the client went away (pause, cancel)
        }
    }

    private static PackageInfo webView() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        return pi;
    }

    /**
     * Writes size zero bytes, creating parent folders as needed. A modified value of 0 or less
     * keeps the file's current timestamp.
     */
    private static void write(File file, int size, long modified) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        if (modified > 0) file.setLastModified(modified);
    }

    /**
     * Advances the paused main looper's clock by millis, running every task that falls due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Background work (HTTP, downloads) posts to the main looper: poll up to 10 s. */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // At most 500 rounds. Each round runs 10 ms of looper time and sleeps 10 ms of real time,
        // so that worker threads can post their results between rounds.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition still false fails the test here.
        assertTrue(ok.getAsBoolean());
    }

    /** Starts the main screen with the intent, or as the app opens it when null. */
    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume before the clock is
        // advanced.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                intent == null ? new Intent(ctx, MainActivity.class) : intent).setup();
        idle(2000); // the click guard counts from 0, and this clock starts near 0
        return c;
    }

    private static UrlDownloaderFragment tab(MainActivity a) {
        // Returns the first UrlDownloaderFragment in the activity's fragment manager, or null if
        // none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof UrlDownloaderFragment) return (UrlDownloaderFragment) f;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Reads the message view of whatever dialog was shown last, which for an AlertDialog is its
     * body text.
     */
    private static String message() {
        return text(ShadowDialog.getLatestDialog(), android.R.id.message);
    }

    /** Clicks Download with the link (past the 2 s guard) and waits for the HUD to close. */
    private static void fetch(MainActivity a, String link) throws InterruptedException {
        // Two seconds must pass since the previous click, or the guard drops this one.
        idle(2000);
        ((EditText) a.findViewById(R.id.editbox_url)).setText(link);
        a.findViewById(R.id.download_url_video).performClick();
        // The dialog shown right after the click is the progress HUD. Once it closes, the result
        // (sheet, alert or toast) is what the caller reads.
        Dialog hud = ShadowDialog.getLatestDialog();
        waitFor(() -> !hud.isShowing());
    }

    private static View item(MainActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Null while that position has no bound view holder. The h1200dp qualifier makes room for
        // three rows.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int count(MainActivity a) {
        // Counts adapter entries rather than laid-out rows, so it works before the list has drawn
        // anything.
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void mainScreenRoutesLinks() throws Exception {
        String page = "https://m.facebook.com/story.php?story_fbid=1&id=2";
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        MainActivity a = c.get();
        assertEquals("Video Downloader", ((Toolbar) a.findViewById(R.id.mainToolBar)).getTitle().toString());
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("Download", tabs.getTabAt(0).getText().toString());
        assertEquals("Browser", tabs.getTabAt(1).getText().toString());
        // A false return for a down event shows that the pager takes no swipes, so tabs change
        // only through code or the tab strip.
        assertFalse(a.viewPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // a viewed link: tab 1, loaded in the browser
        assertEquals(1, a.viewPager.getCurrentItem());
        assertEquals(page, shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl());
        // a shared link: tab 0, fetched
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/watch?v=vid1"));
        // The new intent posts its tab switch; 10 ms of looper time lets it run.
        idle(10);
        assertEquals(0, a.viewPager.getCurrentItem());
        // The result sheet is a BottomSheetDialog, while the HUD shown before it is not, which
        // makes the type a reliable sign that the fetch is done.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertEquals("vid1", text(ShadowDialog.getLatestDialog(), R.id.what_would));
        // a notification launch: tab 0
        a.viewPager.setCurrentItem(1);
        c.newIntent(new Intent(ctx, MainActivity.class).putExtra("launched_from_notification", true));
        idle(10);
        assertEquals(0, a.viewPager.getCurrentItem());
        // back on the URL tab: exit dialog, Yes finishes
        a.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", text(exit, R.id.alertTitle));
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(a.isFinishing());
        // a link shared into the app when it is not running: tab 0, fetched
        a = launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://m.facebook.com/watch?v=vid2")).get();
        assertEquals(0, a.viewPager.getCurrentItem());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog
                && text(ShadowDialog.getLatestDialog(), R.id.what_would).equals("vid2"));
    }

    @Test
    public void mainScreenWithoutWebViewOrPermissions() {
        ShadowWebView.setCurrentWebViewPackage(null);
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        assertEquals(ctx.getString(R.string.webview_is_updating), message());
        // left with home and back before answering
        c.pause().stop().restart().start().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(a.isFinishing());

        ShadowWebView.setCurrentWebViewPackage(webView());
        // Only the write permission is denied, and that is enough to send the launch to
        // ActividadAyuda with comenzarActividad set.
        shadowOf((Application) ctx).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = launch(null).get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActividadAyuda.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("comenzarActividad", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void urlTabFetchesPastedLink() throws Exception {
        MainActivity a = launch(null).get();
        String link = "https://m.facebook.com/watch?v=vid1";
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", link));
        // Paste fills the box and starts the fetch by itself, so the HUD is already up without a
        // Download click.
        a.findViewById(R.id.btnpaste).performClick();
        assertEquals(link, ((EditText) a.findViewById(R.id.editbox_url)).getText().toString());
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        waitFor(() -> !hud.isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("vid1", text(sheet, R.id.what_would));
        assertEquals("Download SD  - 2.9 KB", text(sheet, R.id.SD_download));
        assertEquals("Download HD  - 4.9 KB", text(sheet, R.id.HD_DOWNLOAD));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.HD_DOWNLOAD).getVisibility());
        // to the browser tab: the URL tab's sheet closes
        a.viewPager.setCurrentItem(1);
        idle(10);
        assertFalse(sheet.isShowing());
    }

    @Test
    public void urlTabChecksLinksRepliesAndClicks() throws Exception {
        MainActivity a = launch(null).get();
        View download = a.findViewById(R.id.download_url_video);
        // With the box empty the click reports no_copied_text.
        download.performClick();
        assertEquals(ctx.getString(R.string.no_copied_text), message());
        // a second click within 2 s is ignored
        ((EditText) a.findViewById(R.id.editbox_url)).setText("https://example.com/watch?v=vid1");
        download.performClick();
        assertEquals(ctx.getString(R.string.no_copied_text), message());
        idle(2000);
        download.performClick();
        // A host other than the expected video site is rejected before any request, with
        // incorrect_url.
        assertEquals(ctx.getString(R.string.incorrect_url), message());

        // The stub has no file for "none" and answers with no content; a groups path is refused as
        // incorrect_url.
        fetch(a, "https://m.facebook.com/watch?v=none");
        assertEquals(ctx.getString(R.string.no_content_found), message());
        fetch(a, "https://m.facebook.com/groups/42");
        assertEquals(ctx.getString(R.string.incorrect_url), message());
        fetch(a, "https://m.facebook.com/watch?v=vid2");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("vid2", text(sheet, R.id.what_would));
        assertEquals(View.GONE, sheet.findViewById(R.id.HD_DOWNLOAD).getVisibility());
        // The plain server answers "hello" to any path. The reply cannot be read as video info,
        // and the toast that results names an exception.
        tab(a).apiBaseUrl = webUrl;
        fetch(a, "https://m.facebook.com/watch?v=vid1");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Exception"));
        // the API out of reach: the web version is offered
        tab(a).apiBaseUrl = "http://127.0.0.1:9/";
        fetch(a, "https://m.facebook.com/watch?v=vid1");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(ctx.getString(R.string.try_web_version), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void downloadListShowsStoredVideos() throws Exception {
        File older = new File(downloads, "older.mp4");
        File newer = new File(downloads, "newer.mp4");
        // Timestamps place "newer" after "older", and the list shows the most recently modified
        // file first.
        write(older, 100, 1_600_000_000_000L);
        write(newer, 200, 1_700_000_000_000L);
        MainActivity a = launch(null).get();
        waitFor(() -> item(a, 1) != null);
        assertEquals("newer.mp4", text(item(a, 0), R.id.download_name));
        assertEquals("older.mp4", text(item(a, 1), R.id.download_name));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.noDownloadText).getVisibility());
        // Tapping a stored file opens the player on its path, with transmitido false.
        item(a, 1).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older.getPath(), play.getStringExtra("sd_videoUrl"));
        assertFalse(play.getBooleanExtra("transmitido", true));
    }

    @Test
    public void downloadListItemActionsAndDrops() throws Exception {
        File gone = new File(downloads, "gone.mp4");
        File kept = new File(downloads, "kept.mp4");
        write(gone, 100, 1_500_000_000_000L);
        write(kept, 100, 1_600_000_000_000L);
        // Registers Gallery under the "media" authority, so the app's MediaStore update and delete
        // calls reach it with their selection arguments.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        waitFor(() -> count(a) == 2);
        TabLayout tabs = a.findViewById(R.id.tabs);
        // Selecting Browser and then Download leaves the Download tab's badge hidden.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        idle(10);
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        tabs.getTabAt(1).select();
        idle(10);

        // a download the app enqueues from the browser tab: a new item, the Download tab marked
        Robolectric.buildService(ServicioDescargas.class, new Intent().putExtra("url", webUrl + "slow"))
                .create().startCommand(0, 1);
        waitFor(() -> count(a) == 3);
        // The badge appears because the Download tab was not selected when the entry arrived, and
        // selecting that tab clears it.
        assertTrue(tabs.getTabAt(0).getBadge().isVisible());
        tabs.getTabAt(0).select();
        idle(10);
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        // with live progress
        TextView pause = action(a, "DOWNLOADING", "Pause");
        // The pattern accepts 1 to 99 percent. Half of 8192 bytes reads as 50%, and neither 0% nor
        // 100% matches.
        assertTrue(text(item(a, 0), R.id.download_status).matches("DOWNLOADING [1-9]\\d?%"));
        pause.performClick();
        action(a, "PAUSED", "Resume").performClick();
        action(a, "DOWNLOADING", "Pause");
        int id = -1;
        // The highest record id in the Fetch database belongs to the download just enqueued.
        for (FetchDatabaseManagerImpl.Record r : new FetchDatabaseManagerImpl(ctx).all()) id = Math.max(id, r.id);
        Fetch.Impl.getDefaultInstance().cancel(id); // as its notification's Cancel does
        // Retry restarts the cancelled download. A second cancel leaves it CANCELLED with Retry
        // showing, which is the state the reopened screen drops.
        action(a, "CANCELLED", "Retry").performClick();
        action(a, "DOWNLOADING", "Pause");
        Fetch.Impl.getDefaultInstance().cancel(id);
        action(a, "CANCELLED", "Retry");

        // rename: file and MediaStore row
        item(a, 1).findViewById(R.id.btn_rename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(R.id.custom)).getChildAt(0)).setText("renamed.mp4");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File renamed = new File(downloads, "renamed.mp4");
        waitFor(() -> text(item(a, 1), R.id.download_name).equals("renamed.mp4"));
        assertTrue(renamed.isFile() && !kept.exists());
        ShadowContentResolver media = shadowOf(ctx.getContentResolver());
        // The rename updates a MediaStore row whose DATA becomes the new path, selected by the old
        // path.
        ShadowContentResolver.UpdateStatement update = media.getUpdateStatements().get(0);
        assertEquals(renamed.getPath(), update.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        assertEquals(kept.getPath(), update.getSelectionArgs()[0]);
        // delete: record, file and MediaStore row
        item(a, 1).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> count(a) == 2);
        assertFalse(renamed.exists());
        assertNull(new FetchDatabaseManagerImpl(ctx).getByFile(renamed.getPath()));
        assertEquals(renamed.getPath(), media.getDeleteStatements().get(0).getSelectionArgs()[0]);

        // reopened: the cancelled entry and the one whose file is gone are dropped
        assertTrue(gone.delete());
        c.pause().stop().destroy();
        MainActivity b = launch(null).get();
        waitFor(() -> new FetchDatabaseManagerImpl(ctx).all().isEmpty());
        idle(10);
        assertEquals(0, count(b));
        assertEquals(View.VISIBLE, b.findViewById(R.id.noDownloadText).getVisibility());
    }

    /** The gallery. Robolectric's own media provider updates and deletes rows by id only. */
    public static class Gallery extends ContentProvider {
        /**
         * Every call succeeds without storing anything: query returns null, insert echoes the uri,
         * and delete and update each report one row. The ShadowContentResolver still records the
         * statements.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return u; }
        public int delete(Uri u, String s, String[] a) { return 1; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
    }

    /** Waits for the top item's status; its action button shows the label. */
    private static TextView action(MainActivity a, String status, String label) throws InterruptedException {
        // Waits until row 0's status starts with the given state, then asserts the action button's
        // label.
        waitFor(() -> item(a, 0) != null && text(item(a, 0), R.id.download_status).startsWith(status));
        TextView button = item(a, 0).findViewById(R.id.btn_action);
        assertEquals(label, button.getText().toString());
        return button;
    }
}
