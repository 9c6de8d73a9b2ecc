package com.valvolin.trailmark;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvolin.trailmark.stubs.NetworkStandIn;
import com.valvolin.trailmark.utils.SettingsConfig;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Serves a test's own data through the network stand-in (files laid out by host and path, the
 * TMDB catalogue at api.themoviedb.org/catalogue.json) and gives each test the app's singletons
 * fresh, as a new process would.
 */
public class ServedData extends ExternalResource {

    private Path dir;
    private NetworkStandIn server;

    /** Serves content at https://{hostAndPath}, for example "content.example/data/embeds.json". */
    public ServedData put(String hostAndPath, String content) {
        try {
            // dir is set in before(), so put works only while the rule is active.
            // "a.example/x/y.json" becomes dir/a.example/x/y.json, and an existing file is
            // overwritten.
            Path file = dir.resolve(hostAndPath);
            Files.createDirectories(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    protected void before() throws Throwable {
        dir = Files.createTempDirectory("served");
        SettingsConfig.stopAutoUpdate();
        // Each entry is a class path under the app package followed by a static field, split at
        // the last dot: "utils.TMDBApiClient.instance" is field instance of
        // com.valvolin.trailmark.utils.TMDBApiClient.
        for (String name : new String[]{"utils.SharedDataManager.instance", "utils.UnityAdsManager.instance",
                "utils.TempDataManager.instance", "utils.TMDBApiClient.instance",
                "utils.LiveStreamsManager.instance", "utils.SettingsConfig.cachedSettings"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.valvolin.trailmark." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            // Static fields take a null target.
            field.set(null, null);
        }
        server = NetworkStandIn.start(dir);
    }

    @Override
    protected void after() {
        SettingsConfig.stopAutoUpdate();
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's loads answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s. The condition is checked after each idle, so callbacks posted by
        // background threads have already run, and the 20 ms sleeps give those threads time
        // between rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
