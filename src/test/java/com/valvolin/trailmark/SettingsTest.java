/*
 * Checks the settings screen and the remote settings fetch against an app-data JSON served by
 * ServedData. A fetch can overwrite M3UConfig's static category and country list addresses, which
 * the rule does not reset, so their values are captured when the class loads and restored after
 * every test. Results arrive through callbacks off the main thread, so each check waits with
 * ServedData.waitFor.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.M3UConfig;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.SharedDataManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The served path of the settings file; until a test puts it there, a fetch finds nothing and
     * fails.
     */
    private static final String APP_DATA = "content.example/data/appData_v1.0.0.json";
    private static final String FAILED = "Failed to fetch settings from GitHub";
    /**
     * Captured at class load, before any test's fetch can change the static fields.
     */
    private static final String CATEGORY_URL = M3UConfig.CATEGORY_M3U_URL;
    private static final String COUNTRY_URL = M3UConfig.COUNTRY_M3U_URL;

    @Rule
    public final ServedData served = new ServedData();

    @After
    public void restoreM3UConfig() {
        M3UConfig.CATEGORY_M3U_URL = CATEGORY_URL;
        M3UConfig.COUNTRY_M3U_URL = COUNTRY_URL;
    }

    // Job 3: settings screen
    @Test
    public void settingsScreenShowsTheVersionOpensTheLinksAndShares() {
        served.put(APP_DATA, "{\"app_info\": {\"app_version\": \"3.1.0\"}, \"social\": {"
                + "\"telegram_channel_link\": \"https://t.me/trailmark\", \"share_text\": \"Try Trailmark\","
                + " \"share_url\": \"https://site.example/app.apk\"}, \"monetization\": {\"donate_link\": \"\"}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears anything started during setup, so the next started intent is the one from the
        // settings click.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.settings_icon).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TextView version = settings.findViewById(R.id.app_version_text);
        // The version text fills in only after the fetch answers.
        ServedData.waitFor(() -> "Version 3.1.0".equals(version.getText().toString()));

        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.telegram_card).performClick();
        Intent telegram = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("https://t.me/trailmark", telegram.getDataString());
        settings.findViewById(R.id.donate_card).performClick();
        // The donate link is empty, so its card starts nothing.
        assertNull(shadow.getNextStartedActivity());
        settings.findViewById(R.id.share_card).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is share_text, a newline, then share_url.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Try Trailmark\nhttps://site.example/app.apk", share.getStringExtra(Intent.EXTRA_TEXT));
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());
    }

    // Job 24: remote settings fetched at start; missing sections and keys keep their defaults
    @Test
    public void startFetchesTheSettingsAndMovesTheCategoryAndCountryAddresses() {
        // Trailing commas in objects and arrays, and the unknown "extra" key, are accepted.
        served.put(APP_DATA, "{\"monetization\": {\"adsInterval\": 5, \"rewarded_threshold\": 12,},\n"
                + " \"streams\": {\"show_cdn_channels\": false, \"extra\": [1, 2,],\n"
                + "  \"category_m3u_url\": \"https://channels.example/cat.m3u\","
                + " \"country_m3u_url\": \"https://channels.example/country.m3u\",},}");
        served.put("channels.example/cat.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News\",Harbour News\nhttps://streams.example/news.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sports\",Valley Sports\nhttps://streams.example/sports.m3u8\n");
        // Setting up the main screen triggers the fetch; waiting on the category address shows the
        // fetched values have been applied.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServedData.waitFor(() -> "https://channels.example/cat.m3u".equals(M3UConfig.CATEGORY_M3U_URL));
        assertEquals("https://channels.example/country.m3u", M3UConfig.COUNTRY_M3U_URL);

        SettingsConfig.SettingsData settings = SettingsConfig.getCurrentSettings();
        // A successful fetch without app_info gives 1.0.0 here, unlike the 1.23.0 that is held
        // before any fetch succeeds.
        assertEquals("1.0.0", settings.appVersion);
        assertFalse(settings.promptUpdate);
        assertEquals("", settings.telegramChannelLink);
        assertEquals("Check out this amazing streaming app!", settings.shareText);
        assertEquals("", settings.donateLink);
        assertEquals(5, settings.adsInterval);
        assertEquals(5, settings.addTimeMinutes);
        assertEquals(4, settings.interstitialThreshold);
        assertEquals(12, settings.rewardedThreshold);
        assertFalse(settings.showCdnChannels);
        assertTrue(settings.showAllChannels);
        assertEquals("https://content.example/data/embeds.json", settings.embedsJsonUrl);

        // The categories screen's list now comes from the new address
        List<Category> categories = new ArrayList<>();
        // A fresh SharedDataManager is built here, since ServedData nulled its instance. It reads
        // the served cat.m3u at the new address and gives group titles in file order.
        SharedDataManager.getInstance(RuntimeEnvironment.getApplication()).loadCategories(
                new SharedDataManager.DataLoadCallback() {
                    @Override
                    public void onCategoriesLoaded(List<Category> loaded) {
                        categories.addAll(loaded);
                    }

                    @Override
                    public void onCountriesLoaded(List<Country> countries) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                }, false);
        // The callback answers later, so the test waits until it has filled categories.
        ServedData.waitFor(() -> !categories.isEmpty());
        assertEquals("News", categories.get(0).getName());
        assertEquals("Sports", categories.get(1).getName());
    }

    // Job 24: a failed fetch (non-200, unparsable) reports an error and keeps the previous values
    @Test
    public void failedFetchKeepsThePreviousSettings() throws Exception {
        // No file is served yet, so the first fetch fails and the built-in 1.23.0 stays.
        assertEquals(FAILED, fetch());
        assertEquals("1.23.0", SettingsConfig.getCurrentSettings().appVersion);

        served.put(APP_DATA, "{\"app_info\": {\"app_version\": \"4.0.0\"},"
                + " \"streams\": {\"category_m3u_url\": \"https://channels.example/a.m3u\"}}");
        assertEquals("", fetch());
        // A truncated JSON fails to parse.
        served.put(APP_DATA, "{\"app_info\": {\"app_version\": ");
        assertEquals(FAILED, fetch());
        // The rule's dir field is private, so reflection reaches it to delete the served file and
        // make the next fetch find nothing.
        Field dir = ServedData.class.getDeclaredField("dir");
        dir.setAccessible(true);
        Files.delete(((Path) dir.get(served)).resolve(APP_DATA));
        assertEquals(FAILED, fetch());
        // Neither failure after the good fetch replaced its values, including the category
        // address.
        assertEquals("4.0.0", SettingsConfig.getCurrentSettings().appVersion);
        assertEquals("https://channels.example/a.m3u", M3UConfig.CATEGORY_M3U_URL);
    }

    /** Fetches the settings; "" on success, else the error. */
    private static String fetch() {
        // null means no answer yet; the AtomicReference carries the callback's value across
        // threads.
        AtomicReference<String> result = new AtomicReference<>();
        SettingsConfig.fetchSettingsFromGitHub(new SettingsConfig.SettingsCallback() {
            @Override
            public void onSuccess(SettingsConfig.SettingsData settings) {
                result.set("");
            }

            @Override
            public void onError(String error) {
                result.set(error);
            }
        });
        ServedData.waitFor(() -> result.get() != null);
        return result.get();
    }
}
