/*
 * Drives UnityAdsManager's click pacing under Robolectric, with ad availability forced on through
 * LevelPlay's test hook. The first test runs end to end: settings served through ServedData set
 * the thresholds, taps on favourite channels in MainActivity are counted, and the player still
 * opens after each ad. The second test calls trackClick directly with chosen thresholds. After
 * every call it follows the action's run count and both click counters, including what happens
 * when one or both ads are not ready.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.unity3d.mediation.LevelPlay;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.UnityAdsManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPacingTest {

    @Rule
    public final ServedData served = new ServedData();

    /**
     * Turns the test hook off after each test, so later tests start with no ad available.
     */
    @After
    public void noMoreAds() {
        LevelPlay.setAdAvailableForTesting(false);
    }

    // Job 25: ad pacing on channel taps, thresholds from the remote settings
    @Test
    public void channelTapsShowAnAdAtTheThresholdsAndStillOpenThePlayer() {
        // Thresholds of 2 and 3: the second counted tap reaches the interstitial's threshold and
        // the third reaches the rewarded one's.
        served.put("content.example/data/appData_v1.0.0.json",
                "{\"monetization\": {\"interstitial_threshold\": 2, \"rewarded_threshold\": 3}}");
        FavoritesManager favorites = new FavoritesManager(RuntimeEnvironment.getApplication());
        // Two favourites give the favourites list two rows, which the loop below taps alternately.
        favorites.addToFavorites(new Channel("Harbour News", "https://streams.example/news.m3u8", "", "News"));
        favorites.addToFavorites(new Channel("Valley Sports", "https://streams.example/sports.m3u8", "", "Sports"));
        LevelPlay.setAdAvailableForTesting(true);
        UnityAdsManager ads = UnityAdsManager.getInstance();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the served settings are in force and both ads have loaded, so the thresholds
        // used are 2 and 3 and not the defaults.
        ServedData.waitFor(() -> ads.getInterstitialThreshold() == 2 && ads.getRewardedThreshold() == 3
                && ads.isInterstitialReady() && ads.isRewardedReady());
        activity.findViewById(R.id.favorites_icon).performClick();
        ServedData.waitFor(() -> true);
        RecyclerView list = activity.findViewById(R.id.recycler_view_favorites);
        ShadowActivity shadow = shadowOf(activity);
        // Drops activities started during setup, so the first one read comes from the first tap.
        shadow.clearNextStartedActivities();

        String[] expected = {"Harbour News", "Valley Sports", "Harbour News"};
        for (int click = 0; click < 3; click++) {
            // click % 2 picks rows 0, 1, 0, giving Harbour News, Valley Sports, Harbour News as
            // listed in expected.
            list.getChildAt(click % 2).performClick();
            if (click > 0) {
                // The interstitial (2nd tap) and the rewarded ad (3rd tap) come before the player
                assertNull(shadow.getNextStartedActivity());
                // Idling the main looper lets the ad finish, and only then is the player started.
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent player = shadow.getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            assertEquals(expected[click], ((Channel) player.getParcelableExtra("channel")).getName());
        }
        // Interstitial/rewarded counts go 1/1 after tap 1. Tap 2 reaches 2 for the interstitial,
        // which resets, leaving 0/2. Tap 3 reaches 3 for the rewarded ad, which resets, leaving
        // 1/0.
        assertEquals(1, ads.getInterstitialClickCount());
        assertEquals(0, ads.getRewardedClickCount());
    }

    // Job 25: rewarded before interstitial, the fallbacks when an ad is not ready, the action always runs
    @Test
    public void rewardedTakesPrecedenceAndTheActionAlwaysRuns() {
        UnityAdsManager ads = UnityAdsManager.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LevelPlay.setAdAvailableForTesting(true);
        ads.initialize(activity);
        // With 2 and 4, the counted calls leave 1/1, then 0/2 after the interstitial, then 1/3,
        // and on the fourth both reach their thresholds and reset to 0/0.
        ads.updateConfig(thresholds(2, 4));
        ServedData.waitFor(() -> ads.isInterstitialReady() && ads.isRewardedReady());
        // A one-element array, so the lambda can change the count.
        int[] runs = {0};
        Runnable action = () -> runs[0]++;

        ads.trackClick(RuntimeEnvironment.getApplication(), action); // no activity: runs, not counted
        assertCounts(ads, runs, 1, 0, 0);
        ads.trackClick(activity, action);
        assertCounts(ads, runs, 2, 1, 1);
        ads.trackClick(activity, action); // interstitial
        assertCounts(ads, runs, 2, 0, 2);
        // The action waits while the ad shows; idling lets it run, which raises runs to 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, runs[0]);
        ads.trackClick(activity, action);
        assertCounts(ads, runs, 4, 1, 3);
        ads.trackClick(activity, action); // both met: rewarded first, both counts reset
        assertCounts(ads, runs, 4, 0, 0);
        LevelPlay.setAdAvailableForTesting(false); // the rewarded ad will not reload
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, runs[0]);

        ads.updateConfig(thresholds(1, 1)); // both met, rewarded not ready: interstitial, rewarded count kept
        ads.trackClick(activity, action);
        assertCounts(ads, runs, 5, 0, 1);
        // Idling runs the action the interstitial held back. Availability is off, so the
        // interstitial does not reload either, which makes neither ad ready for the last call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, runs[0]);
        ads.trackClick(activity, action); // neither ready: the action runs at once
        assertCounts(ads, runs, 7, 1, 2);
    }

    /**
     * Starts from the default settings, so only the two thresholds differ.
     */
    private static SettingsConfig.SettingsData thresholds(int interstitial, int rewarded) {
        SettingsConfig.SettingsData settings = SettingsConfig.getDefaultSettings();
        settings.interstitialThreshold = interstitial;
        settings.rewardedThreshold = rewarded;
        return settings;
    }

    /**
     * run is the expected total of action runs; interstitial and rewarded are the click counters
     * expected after the call.
     */
    private static void assertCounts(UnityAdsManager ads, int[] runs, int run, int interstitial, int rewarded) {
        assertEquals(run, runs[0]);
        assertEquals(interstitial, ads.getInterstitialClickCount());
        assertEquals(rewarded, ads.getRewardedClickCount());
    }
}
