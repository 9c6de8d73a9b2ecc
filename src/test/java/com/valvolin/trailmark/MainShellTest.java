/*
 * Drives the app's main screen under Robolectric and checks startup, the update prompt,
 * version-driven recreation and tab navigation. Each test gives response bodies to the served rule
 * before building MainActivity. It then polls with ServedData.waitFor until background work shows
 * up in preferences, settings, dialogs or fragments. The "AppPrefs" file holds the stored
 * app_version that startup compares against, so a test that seeds it must do so before setup. Tab
 * checks go through assertVisibleOnly, which expects exactly one tagged fragment shown and every
 * other one absent or hidden.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.activities.DownloadsActivity;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.SharedDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * The rule is a public field, so JUnit applies it around every test method and each test
     * supplies its own bodies.
     */
    @Rule
    public final ServedData served = new ServedData();

    /**
     * Opens the "AppPrefs" file through the test application; startup writes app_version here, and
     * the recreation test seeds an older value here before building the screen.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    // Job 1: start
    @Test
    public void startOpensHomeWithTheTabsAndStoresTheSettingsVersion() {
        // The config names app_version 2.0.0 and an interstitial threshold of 7; the version must
        // land in preferences and the threshold in SettingsConfig once the fetch finishes.
        served.put("content.example/data/appData_v1.0.0.json",
                "{\"app_info\": {\"app_version\": \"2.0.0\",}, \"monetization\": {\"interstitial_threshold\": 7}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // Five items, matching the home id and the four tab ids the navigation test selects.
        assertEquals(5, navigation.getMenu().size());
        assertEquals(R.id.nav_home, navigation.getSelectedItemId());
        // The Live tab carries a visible badge from the first start.
        assertTrue(navigation.getBadge(R.id.nav_live).isVisible());
        // The config arrives asynchronously, so the stored version is polled instead of read right
        // after setup.
        ServedData.waitFor(() -> "2.0.0".equals(prefs().getString("app_version", "")));
        assertEquals(7, SettingsConfig.getCurrentSettings().interstitialThreshold);
        // Without prompt_update in the config, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        // The permission walk: notifications, then (All Files Access granted here) battery optimisation
        ShadowActivity shadow = shadowOf(activity);
        // The first intent started for a result is the system permission request, and its names
        // extra lists the notification permission first.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        ShadowEnvironment.addExternalDir("sdcard"); // Robolectric has no storage volume of its own
        // Feeding a granted result straight back moves the walk on to its next request without any
        // user interaction.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next.getAction());
        // The request targets this app through a package: data string built from its own package
        // name.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
    }

    // Job 1: prompt_update shows the update dialog; Update opens the download page
    @Test
    public void promptUpdateShowsTheUpdateDialog() {
        // prompt_update set to true makes startup show the update dialog once the config is read.
        served.put("content.example/data/appData_v1.0.0.json",
                "{\"app_info\": {\"app_version\": \"2.0.0\", \"prompt_update\": true}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears only after the config fetch, so the test polls for it.
        ServedData.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("A new version of the app is available."));
        // Clearing earlier starts, such as the permission request, leaves the Update tap's intent
        // as the next one read.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on an always-true condition gives work posted by the click a turn before the
        // intent is read.
        ServedData.waitFor(() -> true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://site.example/download", intent.getDataString());
    }

    // Job 1: a changed app_version clears the channel lists and recreates the screen
    @Test
    public void changedAppVersionClearsTheChannelListsAndRecreates() {
        // Two channels in different groups make the cached category list two entries long before
        // the version change.
        served.put("iptv-org.github.io/iptv/index.category.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News\",Harbour News\nhttps://streams.example/news.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sports\",Valley Sports\nhttps://streams.example/sports.m3u8\n");
        served.put("content.example/data/appData_v1.0.0.json", "{\"app_info\": {\"app_version\": \"2.0.0\"}}");
        // The test fills the category cache through the same getInstance call with the application
        // context; the check at the end shows the activity emptied that cache.
        SharedDataManager data = SharedDataManager.getInstance(RuntimeEnvironment.getApplication());
        boolean[] loaded = {false};
        // Success and error both end the wait, so the size check below is what tells them apart.
        data.loadCategories(new SharedDataManager.DataLoadCallback() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                loaded[0] = true;
            }

            @Override
            public void onCountriesLoaded(List<Country> countries) {
            }

            @Override
            public void onError(String message) {
                loaded[0] = true;
            }
        }, false);
        ServedData.waitFor(() -> loaded[0]);
        assertEquals(2, data.getCachedCategories().size());

        ShadowEnvironment.addExternalDir("sdcard"); // the recreated screen's permission walk reads storage
        // Storing 1.0.0 makes the served 2.0.0 a change, which triggers the clear and the
        // recreate.
        prefs().edit().putString("app_version", "1.0.0").apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The first instance is captured before setup so the poll below can detect when recreation
        // hands the controller a new one.
        MainActivity first = controller.get();
        controller.setup();
        ServedData.waitFor(() -> controller.get() != first);
        // This confirms the old instance ended through a recreate rather than a plain finish.
        assertTrue(first.isChangingConfigurations());
        assertEquals("2.0.0", prefs().getString("app_version", ""));
        // The version change emptied the two-entry cache filled above.
        assertTrue(data.getCachedCategories().isEmpty());
        // The recreated screen's tabs still replace the restored Home tab
        MainActivity recreated = controller.get();
        ((BottomNavigationView) recreated.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_movies);
        ServedData.waitFor(() -> true);
        assertVisibleOnly(recreated.getSupportFragmentManager(), "MOVIES");
    }

    // Job 2: navigation
    @Test
    public void bottomTabsAreKeptAndHeaderIconsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Tags and item ids pair up by index: selecting items[i] must leave only tags[i] shown.
        String[] tags = {"MOVIES", "TVSHOWS", "LIVE", "WATCHLIST"};
        int[] items = {R.id.nav_movies, R.id.nav_tvshows, R.id.nav_live, R.id.nav_watchlist};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            ServedData.waitFor(() -> true);
            assertVisibleOnly(fragments, tags[i]);
        }
        // Movies' fragment is kept so the return visit can be checked against the same instance.
        Fragment movies = fragments.findFragmentByTag("MOVIES");
        navigation.setSelectedItemId(R.id.nav_home);
        ServedData.waitFor(() -> true);
        assertVisibleOnly(fragments, "HOME");
        navigation.setSelectedItemId(R.id.nav_movies);
        ServedData.waitFor(() -> true);
        // Tabs are hidden and shown rather than rebuilt, so returning to Movies brings back the
        // very same fragment.
        assertSame(movies, fragments.findFragmentByTag("MOVIES"));
        assertVisibleOnly(fragments, "MOVIES");

        // Favorites opens from a header icon, not a bottom tab, yet it shows up as one more tagged
        // fragment.
        activity.findViewById(R.id.favorites_icon).performClick();
        ServedData.waitFor(() -> true);
        assertVisibleOnly(fragments, "FAVORITES");
        // Reselecting a tab that is already selected must still swap Favorites out for Movies.
        navigation.setSelectedItemId(R.id.nav_movies); // the tab still marked selected
        ServedData.waitFor(() -> true);
        assertVisibleOnly(fragments, "MOVIES");

        ShadowActivity shadow = shadowOf(activity);
        // Earlier starts are cleared so that each header icon's intent is read, in turn, as the
        // next started activity.
        shadow.clearNextStartedActivities();
        activity.findViewById(R.id.downloads_icon).performClick();
        assertEquals(DownloadsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settings_icon).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.redirect_site_icon).performClick();
        Intent site = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://site.example/", site.getDataString());
    }

    // Job 2: turned with Home's posters shown, the screen still swaps the shown tab for the picked one.
    @Test
    public void aTurnedScreenWithHomesPostersSwapsTabs() {
        // One movie is enough for Home to show a poster titled Film 1.
        TmdbData data = new TmdbData();
        data.add("movies", 11, "Film 1", 27, "2020-01-01");
        data.serve(served);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is recreated only after the poster appears, so Home's posters are part of
        // what the turned screen restores.
        ServedData.waitFor(() -> TmdbData.titles(controller.get().findViewById(R.id.fragment_container)).contains("Film 1"));
        ShadowEnvironment.addExternalDir("sdcard"); // the recreated screen's permission walk reads storage
        // recreate destroys and rebuilds the activity with its saved state, as a rotation does.
        controller.recreate();
        MainActivity turned = controller.get();
        ((BottomNavigationView) turned.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_movies);
        ServedData.waitFor(() -> true);
        assertVisibleOnly(turned.getSupportFragmentManager(), "MOVIES");
    }

    /**
     * For each known tag, the expected one must exist and not be hidden, and any other must be
     * missing or hidden. The tag names the failing check. For example, with MOVIES, a hidden or
     * missing HOME passes, but MOVIES must be present and shown.
     */
    private static void assertVisibleOnly(FragmentManager fragments, String tag) {
        for (String other : new String[]{"HOME", "MOVIES", "TVSHOWS", "LIVE", "WATCHLIST", "FAVORITES"}) {
            Fragment fragment = fragments.findFragmentByTag(other);
            assertTrue(other, other.equals(tag) ? !fragment.isHidden() : fragment == null || fragment.isHidden());
        }
    }
}
