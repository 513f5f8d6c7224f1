/*
 * Static helpers that start outside screens from an activity. They share the app's store link,
 * open a page, the developer listing, a website or the privacy policy, register a video in the
 * media store, and share a video file. The web helpers first try an ACTION_VIEW intent; if
 * starting it throws, they initialize FinestWebView and show the same address in an in-app web
 * view.
 */
package app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.thefinestartist.Base;
import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.utils.content.ContextUtil;

import java.io.File;
import java.lang.reflect.Method;

import cysania.android.R;
import cysania.android.activities.BaseActivity;

public class IntentHelper {



    public static void shareApp(BaseActivity baseActivity) {
        // The link is built from this app's package name and is also used as the chooser title.
        String textToShare = "https://play.google.com/store/apps/details?id=" + baseActivity.getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                baseActivity.getResources().getString(
                        R.string.app_name)
        );
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        try {

            // If starting the chooser fails, the error is swallowed and nothing is shown.
            baseActivity.startActivity(Intent.createChooser(sendIntent, textToShare));
        } catch (Exception e) {

        }
    }


    public static void openFacebookPage(BaseActivity baseActivity) {
        try {
            // The app-scheme link is tried first. If that throws, the web address is started
            // instead, and a failure there is not caught.
            ContextUtil.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
        } catch (Exception e) {
            // Si falla al abrir la página
            ContextUtil.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000")));
        }
    }
    public static void addToGallery(Context context,  String pathConFileName) {
        ContentValues video = new ContentValues();
        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000; for example,
        // 12345678 ms becomes 12345.
        video.put(MediaStore.Video.Media.DATE_ADDED,  System.currentTimeMillis() / 1000);
        video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Every entry is recorded as video/mp4 with the given path in its data column, whatever
        // the file really contains.
        video.put(MediaStore.Video.Media.DATA, pathConFileName);

        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
    }

    public static void openDeveloperPage(BaseActivity mainActivity) {
        try {

            mainActivity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper")));
        } catch (Exception exc) {
            Base.initialize(mainActivity);
            new FinestWebView.Builder(mainActivity).show("https://play.google.com/store/apps/developer?id=SampleDeveloper");
        }
    }

    public static void openWebsite(BaseActivity mainActivity) {
        try {

            mainActivity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.video-site.example/facebook-video-downloader")));
        } catch (Exception exc) {
            Base.initialize(mainActivity);
            new FinestWebView.Builder(mainActivity).show("https://www.video-site.example/facebook-video-downloader");
        }
    }


    public static void openPrivacyPolicy(BaseActivity mainActivity) {

        final Intent intentPrivacy = new Intent(Intent.ACTION_VIEW);
        intentPrivacy.setData(Uri.parse("https://policy-host.example/privacy_policy.html"));
        try {
            mainActivity.startActivity(intentPrivacy);
        } catch (Exception ex) {

            Base.initialize(mainActivity);
            new FinestWebView.Builder(mainActivity).show("https://policy-host.example/privacy_policy.html");
        }
    }
    public static void shareVideo(Activity activity, File videoFile) {
        // Below API 24 a plain file URI is shared. From API 24 on, exposing a file URI to other
        // apps throws FileUriExposedException, so a FileProvider URI with a read grant is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
            shareIntent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
            activity.startActivity(Intent.createChooser(shareIntent, "Send video via:"));

        } else try {
            // This authority must match a provider declared for the app. getUriForFile throws
            // IllegalArgumentException for a file outside that provider's configured paths, which
            // leads to the catch below.
            final String authorities = "cysania.android.fileprovider";
            Uri photoURI = FileProvider.getUriForFile(activity, authorities, videoFile);

            Intent shareIntent = new Intent();
            shareIntent.setType("video/*");

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ContextUtil.startActivity(Intent.createChooser(shareIntent, "Share Video"));

        } catch (IllegalArgumentException e) {
            if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e.toString());
            // The fallback replaces the VM policy with an empty one and uses reflection to turn
            // off the file-URI exposure check, so the file-URI share below does not throw. If the
            // reflective call fails, the failure is only logged.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e2) {
                if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e2.toString());
            }
            Uri uri = Uri.fromFile(videoFile);
            ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
            intentBuilder.setStream(uri);
            intentBuilder.setType("video/mp4");
            Intent shareIntent = intentBuilder.getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, "Share Video"));
            if (AppHelper.DEBUG) Log.d(AppHelper.TAG, e.toString());

        }
    }
}
