/*
 * Follows the app from its launch screen through every activity it starts for ten simulated
 * seconds and saves a picture of the last one. Each activity started by the current one is built
 * with the very intent it was started with and becomes the one followed. The loop keeps running
 * after a switch, so later starts are followed too.
 */
package com.LanriTra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app in its host. Robolectric creates the application from the manifest
 * and starts the launcher; its clock runs, the activity it asks for is started, and the screen it
 * ends on is written to target/screen.png. Run by ./start, not by the test suite. Toasts get the
 * text view that a target-22 device gives them (AppTest.TextToast).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.TextToast.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.setupActivity(LaunchScreenActivity.class);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real 20 ms sleep gives background threads time to post their results, since
            // idleFor moves only the looper's clock.
            Thread.sleep(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
                activity = controller.setup().get();
            }
        }
        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the window, so the decor view's size is its real size; createBitmap
        // throws on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Ended on " + activity.getClass().getSimpleName() + ": target/screen.png");
    }
}
