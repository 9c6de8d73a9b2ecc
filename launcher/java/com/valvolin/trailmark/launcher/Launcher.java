/*
 * Runs the Start test through JUnitCore as a plain program, so Robolectric boots the app without a
 * device, and main turns the JUnit result into the process exit code. Start's single test works in
 * a fixed order. It serves the sample data, points external storage at a scratch folder and builds
 * MainActivity. It then pumps the main looper, optionally clicks a view chosen through taps() and
 * follows an in-app Intent by building that activity too. Last, it prints the visible texts with
 * printTexts and draws the decor view into a PNG. The server is stopped in the finally block even
 * when a step throws.
 */
package com.valvolin.trailmark.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvolin.trailmark.MainActivity;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.stubs.NetworkStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the host's part, as Android would: starts the network stand-in on the sample data,
 * launches the manifest's launcher activity under Robolectric, lets the main looper run until the
 * first loads have answered, optionally taps a bottom tab or header icon (-Dstart.tap=NAME), then
 * prints the texts on screen and writes a PNG of the window (-Dstart.png=FILE).
 */
public class Launcher {

    public static void main(String[] args) {
        // Failures are collected in the Result rather than thrown, so the loop below is the only
        // place their traces are shown.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 1 on any failure lets a calling script tell a broken start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw() render real pixels into the Bitmap, and the qualifiers fix
     * the screen size, so the PNG has the same dimensions on every run.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    public static class Start {

        @Test
        public void start() throws Exception {
            // The path is relative to the working directory, so the launcher has to be run from
            // the folder that holds stubs/data.
            NetworkStandIn server = NetworkStandIn.start(Paths.get("stubs/data"));
            try {
                // A device's primary external storage, with the public Download folder inside it.
                Path storage = ShadowEnvironment.addExternalDir("storage").toPath();
                // Both the storage root and the public directory root point at the same folder, so
                // public folders such as Download are looked up beneath it.
                ShadowEnvironment.setExternalStorageDirectory(storage);
                ShadowEnvironment.setExternalStoragePublicDirectory(storage);
                // setup() drives create, start, post-create, resume and visible, so the window has
                // a laid-out decor view before the looper runs.
                Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
                // Gives the first background loads about four seconds to post their results, in
                // passes of roughly 50 ms each.
                runLooper(4000);
                String tap = System.getProperty("start.tap", "").trim();
                if (!tap.isEmpty()) {
                    // Keys are stored lower-case and the property is trimmed and lower-cased, so
                    // "-Dstart.tap= Movies" finds the movies tab.
                    Integer id = taps().get(tap.toLowerCase());
                    if (id == null) {
                        // taps() builds a new LinkedHashMap on each call, so keySet lists the
                        // names in the order they are put.
                        throw new IllegalArgumentException("Nothing to tap named " + tap + "; one of " + taps().keySet());
                    }
                    // What the start itself opened (the permission requests) is not the tap's.
                    while (shadowOf(activity).getNextStartedActivity() != null) {
                    }
                    // performClick runs the view's listener at once; anything the listener posts
                    // waits for the looper run below.
                    activity.findViewById(id).performClick();
                    runLooper(3000);
                    // Only the first Intent started after the tap is followed; any later ones stay
                    // in the shadow's queue.
                    Intent started = shadowOf(activity).getNextStartedActivity();
                    if (started != null && started.getComponent() != null) {
                        // An Intent with a component names an app class, which is built with the
                        // same Intent so its extras reach the new activity; asSubclass throws if
                        // that class is not an Activity.
                        Class<? extends Activity> next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                        activity = Robolectric.buildActivity(next, started).setup().get();
                        runLooper(3000);
                    } else if (started != null) {
                        System.out.println("Opened outside the app: " + started);
                    }
                }
                // The decor view is the whole window, action bar included, so printing and drawing
                // both cover everything the user would see.
                View window = activity.getWindow().getDecorView();
                printTexts(window);
                // Width and height come from the layout pass that setup() ran; a zero size would
                // make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                String png = System.getProperty("start.png", "start.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture of the window: " + png);
            } finally {
                server.stop();
            }
        }

        /**
         * Maps a lower-case name to a view id in the current activity's layout. findViewById
         * returns null for an id that is not present there, and performClick would then throw.
         */
        private static Map<String, Integer> taps() {
            Map<String, Integer> taps = new LinkedHashMap<>();
            taps.put("home", R.id.nav_home);
            taps.put("movies", R.id.nav_movies);
            taps.put("tv shows", R.id.nav_tvshows);
            taps.put("live", R.id.nav_live);
            taps.put("my list", R.id.nav_watchlist);
            taps.put("favorites", R.id.favorites_icon);
            taps.put("downloads", R.id.downloads_icon);
            taps.put("settings", R.id.settings_icon);
            taps.put("site", R.id.redirect_site_icon);
            return taps;
        }

        /** Runs the main looper while the app's background loads answer. */
        private static void runLooper(long millis) throws InterruptedException {
            // The bound is wall-clock time, not looper time, because background threads need real
            // time to answer. Each pass idles whatever they have posted; 4000 ms with 50 ms sleeps
            // is about 80 passes.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any ancestor is not VISIBLE, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) {
                return;
            }
            // Buttons and edit fields are TextViews too, so their labels print; empty texts are
            // skipped.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
