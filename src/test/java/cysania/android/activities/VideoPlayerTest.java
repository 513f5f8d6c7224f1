/*
 * Tests VideoPlayerActivity under Robolectric against a local VideoInfoServer that serves a
 * generated WAV clip from a temporary folder. Each test builds the activity with open, which
 * passes the SD and HD URLs and an optional transmitido flag as extras and then idles the main
 * looper. The test then polls with waitFor until the keep-screen-on flag or an error dialog shows
 * that playback or failure has been reached. assertMenu then checks which of the share and
 * download items the options menu shows.
 */
package cysania.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import cysania.android.R;
import stub.api.VideoInfoServer;

@RunWith(AndroidJUnit4.class)
public class VideoPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private VideoInfoServer server;
    private String clip;
    private String missing;

    @Before
    public void serveClip() throws Exception {
        // clip points to a file that exists; missing points to none.mp4, which is never written,
        // so the player gets a failing URL (the error test expects 404 in its message).
        Files.write(new File(tmp.getRoot(), "clip.wav").toPath(), wav());
        server = new VideoInfoServer(tmp.getRoot());
        server.start();
        clip = server.getBaseUrl() + "files/clip.wav";
        missing = server.getBaseUrl() + "files/none.mp4";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void streamedHdPlaysWithScreenOnAndItsMenu() throws Exception {
        // SD is the missing file and HD the real clip, so the URI asserted next shows that the HD
        // URL is the one played.
        ActivityController<VideoPlayerActivity> c = open(true, missing, clip);
        VideoPlayerActivity player = c.get();
        waitFor(() -> screenOn(player));
        assertEquals(Uri.parse(clip), player.player.getCurrentMediaItem().playbackProperties.uri);
        // Pausing must clear the keep-screen-on flag, so the test waits for it to go.
        c.pause();
        waitFor(() -> !screenOn(player));
        // A streamed video offers download but not share.
        assertMenu(player, false, true);
        shadowOf(player).clickMenuItem(R.id.action_download_video);
        // Choosing HD in the download dialog must start a service whose "url" extra is the HD URL.
        ShadowDialog.getLatestDialog().findViewById(R.id.HD_DOWNLOAD).performClick();
        assertEquals(clip, shadowOf(app).getNextStartedService().getStringExtra("url"));
        // IntentHelper's targets are checked from the browser's menu.
        for (int id : new int[]{R.id.action_help, R.id.action_more_apps, R.id.action_privacy_policy, R.id.web_version}) {
            shadowOf(player).clickMenuItem(id);
            assertNotNull(shadowOf(player).getNextStartedActivity());
        }
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
        // With no URL extras and no transmitido extra at all, neither item shows.
        assertMenu(open(null, null, null).get(), false, false);
    }

    @Test
    public void localFileViaFileProviderAndShare() throws Exception {
        // As on a device, storage holds the public folders; FileProvider drops older tests' roots.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The storage root becomes the parent of Downloads, so the video path lies inside it, and
        // FileProvider's private static sCache is cleared by reflection so that a path strategy
        // cached against an earlier storage root is not reused.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File video = new File(downloads, "cysania.android/1.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), wav());
        // A local file path given as SD must reach the player as a content URI of the app's
        // fileprovider authority rather than as the raw path.
        VideoPlayerActivity player = open(false, video.getPath(), null).get();
        waitFor(() -> screenOn(player));
        Uri uri = player.player.getCurrentMediaItem().playbackProperties.uri;
        assertEquals("cysania.android.fileprovider", uri.getAuthority());
        // A local video offers share but not download.
        assertMenu(player, true, false);
        shadowOf(player).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps a send intent whose EXTRA_STREAM must be the same content URI that is
        // being played.
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // opened through its data: the same file is shared
        Intent byData = new Intent(app, VideoPlayerActivity.class).setData(Uri.fromFile(video)).putExtra("transmitido", false);
        VideoPlayerActivity viewer = Robolectric.buildActivity(VideoPlayerActivity.class, byData).setup().get();
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void errorDialogOkCloses() throws Exception {
        VideoPlayerActivity player = open(true, missing, null).get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("404"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /**
     * A null streamed flag leaves transmitido absent, and null sd or hd values are put as null
     * extras; the menu check uses both to cover the activity's defaults.
     */
    private ActivityController<VideoPlayerActivity> open(Boolean streamed, String sd, String hd) {
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("sd_videoUrl", sd).putExtra("hd_videoUrl", hd);
        if (streamed != null) intent.putExtra("transmitido", streamed);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Runs the main-thread work posted during setup before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void assertMenu(Activity player, boolean share, boolean download) {
        Menu menu = shadowOf(player).getOptionsMenu();
        assertEquals(share, menu.findItem(R.id.action_share).isVisible());
        assertEquals(download, menu.findItem(R.id.action_download_video).isVisible());
    }

    private static boolean screenOn(Activity player) {
        // The keep-screen-on window flag serves as the sign that the player is playing.
        return (player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Polls up to 10 s for the player's thread, which runs on the clock the main looper advances. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round both advances the main looper's clock by 50 ms and sleeps 50 ms of real time,
        // so the player's thread and its posted callbacks both move on; 200 rounds give the 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A 10 s A-law WAV clip: with no decoder here the player runs on its own clock. */
    private static byte[] wav() {
        // 44 header bytes plus 80000 data bytes make 80044. The RIFF size 80036 is the total less
        // 8. The format is code 6 (A-law), 1 channel, 8000 Hz, 8000 bytes/s, block align 1 and 8
        // bits. 80000 data bytes at 8000 bytes/s is 10 s. The zero-filled buffer leaves every
        // sample 0.
        ByteBuffer b = ByteBuffer.allocate(80044).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(80036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(80000);
        return b.array();
    }
}
