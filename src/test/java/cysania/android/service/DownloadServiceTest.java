/*
 * Tests ServicioDescargas, which downloads the URL given as its "url" extra into the Fetch store
 * (group 789987), along with its notifications and the restore scan that MainActivity runs over
 * the Downloads/package folder. Media stands in as the "media" provider and records each scan
 * request in SCANNED, while VideoInfoServer serves DATA. hang is a socket that gets no reply,
 * which gives a download that stays active. The work runs on background threads, so the tests poll
 * with waitFor while idling the main looper, and group() reads the store through an asynchronous
 * callback. tearDown stops the server, closes the socket and closes Fetch's default instance.
 */
package cysania.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import app.util.UserPrefs;
import cysania.android.R;
import cysania.android.activities.MainActivity;
import cysania.android.activities.VideoPlayerActivity;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Status;
import stub.api.VideoInfoServer;

/** Download, notifications and restore scan: ServicioDescargas and the download manager. */
@RunWith(AndroidJUnit4.class)
public class DownloadServiceTest {
    /**
     * The provider writes this list, possibly from a download thread, while the test thread polls
     * it, so a copy-on-write list is used.
     */
    static final List<String> SCANNED = new CopyOnWriteArrayList<>();
    static final byte[] DATA = new byte[100_003];

    /** The device's media provider (absent under Robolectric): records scan requests. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers any method by recording its arg, which the tests expect to be the saved file's
         * path, and returning a fixed content URI under EXTRA_STREAM.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            SCANNED.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }
        /**
         * The other operations do nothing: query and getType give null, insert echoes its Uri, and
         * delete and update report 0 rows.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return u; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = ApplicationProvider.getApplicationContext();
    VideoInfoServer server;
    ServerSocket hang; // accepts connections and never answers: a download that stays active
    String stalled;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same bytes on every run; the same buffer is served and later compared
        // byte for byte with the saved file.
        new Random(7).nextBytes(DATA);
        File folder = tmp.newFolder();
        Files.write(new File(folder, "clip.mp4").toPath(), DATA);
        server = new VideoInfoServer(folder);
        server.start();
        // Port 0 takes a free port on loopback. accept is never called, so connections only wait
        // in the backlog of 50 and requests get no reply.
        hang = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        stalled = "http://127.0.0.1:" + hang.getLocalPort() + "/v.mp4";
        SCANNED.clear();
        // Registers Media under the authority "media", so the app's scan calls reach it instead of
        // a real media store.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        hang.close();
        Fetch.Impl.getDefaultInstance().close();
    }

    /** Idles the main looper until done, for up to 10 s (downloads run on background threads). */
    static void waitFor(BooleanSupplier done) {
        // 500 rounds of 20 ms sleep make the 10 s. idle() runs only tasks that are already due and
        // does not advance the clock, unlike VideoPlayerTest's waitFor.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Group 789987 of the download store, by id. */
    static List<Download> group() {
        List<List<Download>> box = new ArrayList<>();
        // The store answers through a callback, so waitFor idles the main looper until the first
        // (and only) list arrives.
        Fetch.Impl.getDefaultInstance().getDownloadsInGroup(789987, box::add);
        waitFor(() -> !box.isEmpty());
        return box.get(0);
    }

    File folder() {
        // The service saves into Downloads/<package name>, and the restore scan reads the same
        // folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), app.getPackageName());
    }

    File[] saved() {
        return folder().listFiles();
    }

    MainActivity openMain() {
        // Grants storage permissions, marks the user as not new and sets a current WebView package
        // before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        UserPrefs.setNewUser(app, false);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(pi);
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** Starts the service as the app does; flags 1 is a redelivered start. */
    static ServicioDescargas start(String url, int flags) {
        // Calls create and then startCommand with the given flags and start id 1.
        return Robolectric.buildService(ServicioDescargas.class, new Intent().putExtra("url", url))
                .create().startCommand(flags, 1).get();
    }

    static List<View> views(Dialog dialog, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
        // callers filter the result by view type where needed.
        dialog.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }

    @Test
    public void downloadSavesServedBytesThenScansAndShowsFinishedSheet() throws Exception {
        ServicioDescargas service = start(server.getBaseUrl() + "files/clip.mp4", 0);
        // Waits for both the service stopping itself and the scan request, since the scan follows
        // the download.
        waitFor(() -> shadowOf(service).isStoppedBySelf() && !SCANNED.isEmpty());
        File file = saved()[0];
        // The saved name is digits plus .mp4, and the content must equal DATA exactly.
        assertTrue(file.getName().matches("\\d+\\.mp4"));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // There must be exactly one scan of the saved path and one insert into the external video
        // table whose DATA column is that path.
        assertEquals(Arrays.asList(file.getPath()), SCANNED);
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, rows.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        assertEquals(file.getPath(), rows.get(0).getContentValues().getAsString(MediaStore.Video.Media.DATA));

        // With the main screen open, a download from a server without ranges ends in the sheet.
        MainActivity main = openMain();
        ServicioDescargas again = start(server.getBaseUrl() + "plain/clip.mp4", 0);
        waitFor(() -> shadowOf(again).isStoppedBySelf() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        // The folder now holds two files in an unspecified listFiles order, so the new one is
        // whichever is not the first file.
        File second = saved()[0].equals(file) ? saved()[1] : saved()[0];
        assertArrayEquals(DATA, Files.readAllBytes(second.toPath()));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertFalse(views(sheet, second.getName() + " " + main.getString(R.string.finished_downloading)).isEmpty());
        shadowOf(main).clearNextStartedActivities();
        // Text matching can also hit non-button views that contain "Play", so only Buttons are
        // clicked.
        for (View v : views(sheet, main.getString(R.string.Play))) {
            if (v instanceof Button) v.performClick();
        }
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getPath(), play.getStringExtra("sd_videoUrl"));
        // The default of true means this passes only if transmitido was set to false explicitly.
        assertFalse(play.getBooleanExtra("transmitido", true));
    }

    @Test
    public void stopRequestsAndRedeliveredStarts() {
        // "-1" and an empty URL each make the service stop itself at once, without downloading.
        assertTrue(shadowOf(start("-1", 0)).isStoppedBySelf());
        assertTrue(shadowOf(start("", 0)).isStoppedBySelf());

        // Redelivered with nothing active: the URL is started. (The first group() call lets the
        // service's check answer; the second sees what it enqueued.)
        start(stalled, 1);
        group();
        assertEquals(stalled, group().get(0).getUrl());

        // The process dies; redelivered with the download still active: it goes on, none is added.
        Fetch.Impl.getDefaultInstance().close();
        ServicioDescargas service = start(stalled, 1);
        group();
        List<Download> list = group();
        assertEquals(1, list.size());
        // The hang socket never answers, so the download stays queued or downloading and the
        // service keeps running.
        assertTrue(list.get(0).getStatus() == Status.QUEUED || list.get(0).getStatus() == Status.DOWNLOADING);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    static PendingIntent action(Notification n, int type) {
        // Returns the action whose PendingIntent is a broadcast carrying Fetch's ACTION_TYPE extra
        // equal to type, and fails the test if there is none.
        for (Notification.Action a : n.actions) {
            Intent sent = shadowOf(a.actionIntent).getSavedIntent();
            if (shadowOf(a.actionIntent).isBroadcastIntent()
                    && sent.getIntExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", -1) == type) {
                return a.actionIntent;
            }
        }
        throw new AssertionError("no action " + type);
    }

    @Test
    public void notificationOpensMainAndItsActionsRemoveDownloads() throws Exception {
        ServicioDescargas service = start(stalled, 0);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        int id = group().get(0).getId();
        Notification n = nm.getNotification(id);
        // FLAG_ONLY_ALERT_ONCE keeps progress updates to the same notification from alerting
        // again.
        assertNotEquals(0, n.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("launched_from_notification", false));

        // Cancel (type 2), once the device has been up over 1.5 s: record and notification go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        action(n, 2).send();
        waitFor(() -> nm.getNotification(id) == null);
        assertTrue(group().isEmpty());

        // Delete (type 4) on a finished download: dropped under 1.5 s after the cancel, then done.
        service.onStartCommand(new Intent().putExtra("url", server.getBaseUrl() + "files/clip.mp4"), 0, 2);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        File file = saved()[0];
        PendingIntent delete = action(nm.getNotification(group().get(0).getId()), 4);
        // Sent within 1.5 s of the cancel, this delete must be dropped: the record stays in the
        // group and the file remains.
        delete.send();
        shadowOf(Looper.getMainLooper()).idle();
        group();
        assertEquals(1, group().size());
        assertTrue(file.exists());
        // After 1.5 s more, the same delete takes effect and removes both the file and the record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        delete.send();
        waitFor(() -> !file.exists());
        assertTrue(group().isEmpty());
    }

    @Test
    public void restoreScanAddsStoredVideosAsCompletedDownloads() throws Exception {
        File dir = folder();
        // mkdirs must succeed, which proves the folder did not exist before the restore scan.
        assertTrue(dir.mkdirs());
        File older = new File(dir, "b.mp4");
        File newer = new File(dir, "a.mp4");
        File other = new File(dir, "notes.txt");
        for (File f : new File[]{older, newer, other}) {
            Files.write(f.toPath(), DATA);
        }
        // b.mp4 is given the older time, so that sorting by name would give the opposite order.
        // The store must list the videos by modification time, older first, and notes.txt must be
        // skipped.
        older.setLastModified(1_000_000_000L);
        newer.setLastModified(2_000_000_000L);
        openMain();
        List<String> videos = Arrays.asList(older.getPath(), newer.getPath());
        waitFor(() -> group().size() == 2 && ShadowMediaScannerConnection.getSavedPaths().size() == 2);
        // Only the two .mp4 paths are handed to the media scanner.
        assertEquals(new HashSet<>(videos), ShadowMediaScannerConnection.getSavedPaths());
        for (int i = 0; i < 2; i++) {
            Download d = group().get(i);
            assertEquals(videos.get(i), d.getFile());
            assertEquals(Status.COMPLETED, d.getStatus());
        }
    }
}
