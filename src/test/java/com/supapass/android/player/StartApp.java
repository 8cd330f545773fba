/*
 * Boots the app in Robolectric as from its launcher, lets the main looper and background threads
 * run for a few seconds, then reports what is on screen. start() works in a fixed order: it binds
 * the music service before the activity is built, runs a timed settle loop, walks the decor view
 * to print every visible text, and then draws the same view into a PNG in software. Native
 * graphics mode and the fixed screen qualifiers give the window a real size and real pixels to
 * draw.
 */
package com.supapass.android.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.supapass.android.player.ui.MusicPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import contentserver.ContentServerRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start program (README): the content-server stand-in runs, MusicPlayerActivity starts from
 * its launcher intent as on a device, and once it has settled the texts on screen are printed and
 * the screen is written to target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void start() throws Exception {
        // Runs before buildActivity, so the binding is already in place when setup() takes the
        // activity through create, start and resume.
        MusicServiceHost.bindForMediaBrowser();
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, launcher).setup().get();
        // The loop runs 30 rounds of 100 ms looper time plus a 50 ms real sleep. That is 3 s of
        // simulated main-thread time and about 1.5 s of wall time, so posted delays fire and
        // background work has real time to finish before the screen is read.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        final View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        System.out.println("Media browser connected: " + activity.getBrowser().isConnected()
                + ", media controller set: " + (MediaControllerCompat.getMediaController(activity) != null));

        // Width and height come from layout, so the bitmap's size follows the Config qualifiers:
        // 360x640 dp at xhdpi.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File png = new File("target/start.png");
        // mkdirs creates target when it is missing; its result is ignored, so an existing
        // directory is fine.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone cuts off its whole subtree, so texts inside hidden
        // containers are never printed; empty texts are skipped below.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
