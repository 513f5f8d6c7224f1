/*
 * Walks the app's start-up chain under Robolectric. It builds the splash activity from a launcher
 * intent, runs 2 s of main-looper time per screen, and builds whichever activity the current
 * screen started next. It stops after five hops, or sooner when nothing with a component is
 * started. Each screen's class name is printed, and the last screen's decor view is drawn into an
 * ARGB bitmap in native graphics mode and saved as a PNG.
 */
package cysania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import cysania.android.activities.SplashScreenActivity;

/**
 * The start: opens the app in its host, Robolectric, as a user does from the launcher, launches
 * each activity the app starts in turn, prints each screen and screenshots the last one to
 * target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        for (int i = 0; i < 5; i++) {
            System.out.println("screen: " + screen.getClass().getName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A start with no component, such as an implicit view intent, ends the walk, because
            // there is no class to build.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
