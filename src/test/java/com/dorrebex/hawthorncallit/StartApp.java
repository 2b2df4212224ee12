/*
 * Runs the app in Robolectric against a local ClubServer loaded from the season file, starting at
 * HomeActivity. It then builds every activity that the previous ones started, in the order they
 * were queued. For each screen it prints the visible texts and saves a 480 by 800 PNG. The server
 * is stopped in a finally block, so a failing screen does not leave its port held.
 */
package com.dorrebex.hawthorncallit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import clubserver.ClubServer;

/**
 * Starts the app as a phone would, against the server stand-in with stubs/server/season.json, and
 * prints the texts of every screen it opens, saving a screenshot of each under target/. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // ClubServer.start takes its port from the system property callit.cms.url, so that
        // property must be set before the test runs. The server is started before any activity is
        // built so that the first requests find it.
        ClubServer server = ClubServer.start(ClubServer.readSeason(ClubServer.SEASON_FILE));
        try {
            show(Robolectric.buildActivity(HomeActivity.class).setup().get());
            Intent next;
            // Each screen may queue further activities. The loop drains the application's queue of
            // started intents until it is empty.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // The intent must name an explicit component, because the activity class is loaded
                // by that class name.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(type, next).setup().get());
            }
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) throws Exception {
        // Fifty rounds of running the main looper with a 20 ms pause give about one second of real
        // time. This lets work from other threads, such as replies from the local server, post
        // back to the main thread and be handled before the screen is read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view is measured and laid out at exactly the bitmap's size, so the drawn
        // screenshot has a defined size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the activity's simple class name, so a second screen of the same
        // class overwrites the first. The target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so that only readable labels are printed.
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
