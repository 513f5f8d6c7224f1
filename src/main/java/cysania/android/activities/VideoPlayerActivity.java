/*
 * Plays a video with ExoPlayer, either streamed from URLs in the intent when the "transmitido"
 * extra is true, or from a local file path or the intent's data uri otherwise. onCreate picks the
 * uri, builds the player and its progressive media source, and prepares a bottom-sheet dialog with
 * HD and SD download choices. The options menu shows download for streamed videos and share for
 * local ones, and a download choice starts ServicioDescargas with the chosen URL. Playback follows
 * the lifecycle: onResume sets play-when-ready, onPause clears it, and onDestroy stops and
 * releases the player.
 */
package cysania.android.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.marcoscg.dialogsheet.DialogSheet;

import toast.styled.widget.Toaster;

import java.io.File;

import app.util.IntentHelper;
import app.util.AppHelper;

import cysania.android.R;
import cysania.android.service.ServicioDescargas;

public class VideoPlayerActivity extends BaseActivity {

    SimpleExoPlayer player;
    ProgressiveMediaSource mediaSource;
    /**
     * Read from the "transmitido" extra; it decides where the uri comes from and which menu action
     * is offered.
     */
    boolean transmitted = false ;
    private RelativeLayout container;
    private AdView adView;
    private DialogSheet dialogSheet;

    /**
     * Holds a stream URL in streamed mode but a file path in local mode.
     */
    String sdVideoUrl = null;
    /**
     * Set only in streamed mode; while it is null the HD download option is hidden.
     */
    private String hdVideoUrl = null;
    ImageView dialogIcon ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_repro_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.videoPlayerToolbar);
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearBanner);
        container =  (RelativeLayout) findViewById(R.id.actividad_repro);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.video_player));
            Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_action_navigation_close);
            if (upArrow != null) {
                upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }

        /*Determine if this is a transmitted media */
        Uri uri;
        Intent intent = getIntent();
        // A missing extra reads as false, so the video is handled as local.
        transmitted = intent.getBooleanExtra("transmitido",false);

        if( transmitted ){
            sdVideoUrl = intent.getStringExtra("sd_videoUrl");
            hdVideoUrl = intent.getStringExtra("hd_videoUrl");
            // HD is preferred. With both URLs present the HD one plays; with only SD present, SD
            // plays.
            String videoUrl = hdVideoUrl == null ? sdVideoUrl : hdVideoUrl;
            uri = Uri.parse(videoUrl);
        }else {
            sdVideoUrl = intent.getStringExtra("sd_videoUrl");
            if (sdVideoUrl != null) {
                // From API 23 the file is exposed as a content uri through the
                // "cysania.android.fileprovider" authority; older versions use a plain file uri.
                if (Build.VERSION.SDK_INT >= 23)
                    uri = FileProvider.getUriForFile(this, "cysania.android.fileprovider", new File(sdVideoUrl));
                else
                    uri = Uri.fromFile(new File(sdVideoUrl));
            } else
                uri = intent.getData();
        }
        // The player is built even when no uri was found, because the lifecycle methods below call
        // it without a null check.
        player = new SimpleExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.myVideo)).setPlayer(player);
        // With a null uri no source is set and the player stays idle.
        if (uri != null) {
            mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, Util.getUserAgent(this, "cysania.android"))).createMediaSource(MediaItem.fromUri(uri));
            player.addListener(new Player.EventListener() {
                         @Override
                         public void onIsPlayingChanged(final boolean isPlaying) {
                             if (isPlaying) {
                                 // The screen is kept on only while playback is actually running;
                                 // pausing, buffering or ending clears the flag.
                                 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                             } else {
                                 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                             }
                         }

                         @Override
                         public void onPlayerError(ExoPlaybackException error) {
                             // Any exception while building the error dialog is only logged in
                             // debug builds, for example reading the source exception of an error
                             // of another type.
                             try {
                                 final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(VideoPlayerActivity.this);
                                 builder.setMessage(error.getSourceException().getMessage())
                                         .setPositiveButton(getString(R.string.confirm_ok), (dialog, which) -> {
                                             dialog.dismiss();
                                             // OK leaves the player through onBackPressed, which
                                             // also closes the download sheet.
                                             onBackPressed();
                                         })
                                         .setCancelable(false)
                                         .show();
                             } catch (Exception e) {
                                 if (AppHelper.DEBUG) {
                                     Log.d(AppHelper.TAG, e.toString());
                                 }
                             }
                         }
                     });
            player.setMediaSource(mediaSource);
            // Preparing starts loading; playback begins once onResume sets play-when-ready.
            player.prepare();
        }

        // The sheet is built once here and is shown only from the download menu item.
        showDownloadDialog();

        //loading AdMod Banner
        this.adView = new AdView(this) ;
        AppHelper.loadBanner(this, layout, this.adView, getString(R.string.admob_banner));

        AppHelper.logEvent(VideoPlayerActivity.this, "Video_Player_Activity",
                "video_played", "Video_Play");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_player_menu, menu);
        MenuItem menuItemDownload = menu.findItem(R.id.action_download_video);
        MenuItem menuItemShare = menu.findItem(R.id.action_share);
        // Streamed videos can be downloaded but not shared; local videos can be shared but not
        // downloaded.
        if( transmitted ){
            menuItemShare.setVisible(false);
            menuItemShare.setEnabled(false);
            menuItemDownload.setVisible(true);
            menuItemDownload.setEnabled(true);
        }else {
            menuItemShare.setVisible(true);
            menuItemShare.setEnabled(true);
            menuItemDownload.setVisible(false);
            menuItemDownload.setEnabled(false);
        }

        // This runs after the branch above, so an intent without the extra at all, such as one
        // carrying only a data uri, hides both actions.
        if( !getIntent().hasExtra("transmitido") ){
            menuItemShare.setVisible(false);
            menuItemShare.setEnabled(false);
            menuItemDownload.setVisible(false);
            menuItemDownload.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The player is never null here, since onCreate always creates it.
        player.stop();
        player.release();
        if (this.adView != null) {
            this.adView.removeAllViews();
            this.adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent from the menu and from sharing see the new intent. The playing
        // uri is read only in onCreate, so it does not change.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_download_video:
                // The sheet is not shown on an activity that is already finishing.
                if (!isFinishing()) {
                    dialogSheet.show();
                }
                return true;
            case R.id.action_share:
                /*Share Video through any app*/
                shareVideo();
                return true;
            case R.id.action_help:
                startActivity(new Intent(VideoPlayerActivity.this, ActividadAyuda.class));
                return true;
            case R.id.action_more_apps:
                IntentHelper.openDeveloperPage(VideoPlayerActivity.this);
                return true;
            case R.id.action_privacy_policy:
                IntentHelper.openPrivacyPolicy(VideoPlayerActivity.this);
                return true;
            case R.id.web_version:
                IntentHelper.openWebsite(VideoPlayerActivity.this);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached only from the share item, which is visible only in local mode.
     */
    private void shareVideo() {
        // In local mode sdVideoUrl holds a file path, not a web URL; a video opened through the
        // intent's data has that uri's path.
        IntentHelper.shareVideo(VideoPlayerActivity.this, new File(sdVideoUrl != null ? sdVideoUrl : getIntent().getData().getPath()));
    }

    @Override
    protected void onPause() {
        if (this.adView != null) this.adView.pause();
        // Clearing play-when-ready pauses but keeps the position, so onResume continues from the
        // same point.
        player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.adView != null) this.adView.resume();
        player.setPlayWhenReady(true);
    }

    /**
     * The service is started in the foreground from API 26 and as a normal service before that.
     * The toast confirms the link was queued, and nothing happens if the activity is finishing.
     */
    private void startDownload(String videoLink) {
        if(!( this.isFinishing())){
            Intent intent = new Intent(this, ServicioDescargas.class);
            intent.putExtra("url", videoLink);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            Toaster.makeText(VideoPlayerActivity.this, getString(R.string.added_to_queue), Toast.LENGTH_LONG).show();
        }
    }

    private void onHdDownloadClicked(View view) {
        // hdVideoUrl is not null here, because the HD option is hidden whenever it is null.
        startDownload(hdVideoUrl);
        dialogSheet.dismiss();
    }

    private void onSdDownloadClicked(View view) {
        startDownload(sdVideoUrl);
        dialogSheet.dismiss();
    }

    private void onCloseClicked(View view) {
        dialogSheet.dismiss();
    }

    private void showDownloadDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialogo_descarga, container, false);
        TextView hdDownloadTv = (TextView) view.findViewById(R.id.HD_DOWNLOAD);
        TextView sdDownloadTv = (TextView) view.findViewById(R.id.SD_download);

        hdDownloadTv.setText(String.format("%s HD", getString(R.string.download)));
        sdDownloadTv.setText(String.format("%s SD", getString(R.string.download)));
        dialogIcon = (ImageView) view.findViewById(R.id.dialog_icon) ;
        dialogIcon.setImageResource(R.drawable.no_vid_thumb);
        hdDownloadTv.setOnClickListener(this::onHdDownloadClicked);
        sdDownloadTv.setOnClickListener(this::onSdDownloadClicked);
        // The SD option is always visible; HD appears only when an HD URL was passed.
        if (hdVideoUrl == null) {
            hdDownloadTv.setVisibility(View.GONE);
        } else {
            hdDownloadTv.setVisibility(View.VISIBLE);
        }
        // The Watch option in the shared dialog layout is hidden, since the video is already
        // playing here.
        view.findViewById(R.id.Watch).setVisibility(View.GONE);
        view.findViewById(R.id.close_dialog).setOnClickListener(this::onCloseClicked);
        dialogSheet = new DialogSheet(this, true);
        dialogSheet.setBackgroundColorRes(R.color.primary_dark);
        dialogSheet.setView(view);
        dialogSheet.setOnDismissListener(bottomSheet -> {

        });

        // The sheet can be closed by tapping outside it or by pressing Back, as well as by the
        // close button.
        dialogSheet.setCancelable(true);
    }

    @Override
    public void onBackPressed() {
        // The sheet is dismissed before finishing, so it closes together with the activity.
        dialogSheet.dismiss();
        finish();
    }

}
