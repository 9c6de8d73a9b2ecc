/*
 * Opens the detail screen for a movie and for a show from Home. It checks what the screen shows,
 * its watchlist toggle and the intents its play and download buttons start. Each test serves data
 * built with TmdbData, builds MainActivity, taps an item and rebuilds MediaDetailActivity from the
 * captured intent. Choreographer frames are paused before the detail screen starts, so the local
 * waitFor advances the main looper one frame per poll. The started helper turns each started
 * intent into one comparable string.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.activities.DownloadWebActivity;
import com.valvolin.trailmark.activities.MediaDetailActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.WatchlistManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest {

    @Rule
    public final ServedData served = new ServedData();

    /**
     * Waits one frame at a time. Frames are paused for the detail screen: its layout listener sets
     * the app bar's layout params on every layout, which asks for the next layout at once.
     */
    private static void waitFor(BooleanSupplier condition) {
        ServedData.waitFor(() -> {
            // Each poll moves the main looper clock on by 16 ms, running the tasks due in that
            // slice before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity activity, int id) {
        // Buttons read here pass the cast as well, since Button extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity the tap started, with its channel's name and address. */
    private static String started(Activity activity) {
        // Takes the next started intent, so each call uses up one start and must follow its tap in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent.getComponent().getClassName().equals(VideoPlayerActivity.class.getName())) {
            // Player intents carry a Channel parcelable under "channel", and its name and url form
            // the string, for example "player Film 1" followed by the embed.
            Channel channel = intent.getParcelableExtra("channel");
            return "player " + channel.getName() + " " + channel.getUrl();
        }
        // Any other target is reported by class name and its "url" extra; string concatenation
        // turns a missing extra into "null".
        return intent.getComponent().getClassName() + " " + intent.getStringExtra("url");
    }

    // Job 8: the movie detail screen, opened from Home's hero.
    @Test
    public void movieDetailShowsTheMovieAndPlaysDownloadsAndListsIt() {
        // Only the download endpoint is configured, and the download intent below appends movie/
        // and the id to it.
        served.put("content.example/data/appData_v1.0.0.json",
                "{\"streams\": {\"download_endpoint\": \"https://downloads.example/get/\"}}");
        TmdbData data = new TmdbData();
        data.add("movies", 11, "Film 1", 27, "2020-01-01");
        data.add("movies", 12, "Film 2", 27, "2021-01-01");
        // Films 1 and 2 share genre 27 and Film 3 has 18, and the recommendations below hold only
        // Film 2.
        data.add("movies", 13, "Film 3", 18, "2021-01-01");
        data.serve(served);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hero title and the served endpoint must both be in place before tapping, so the
        // download address comes from the served config.
        ServedData.waitFor(() -> text(main, R.id.text_view_hero_title).equals("Film 1")
                && SettingsConfig.getCurrentSettings().downloadEndpoint.startsWith("https://downloads"));
        main.findViewById(R.id.button_hero_info).performClick();
        // Frames are paused before the detail screen is built, so from here on they come only from
        // the local waitFor.
        ShadowChoreographer.setPaused(true);
        Intent info = shadowOf(main).getNextStartedActivity();
        // The screen gets a copy, so the extras removed from info later do not reach this screen's
        // intent.
        MediaDetailActivity activity = Robolectric.buildActivity(MediaDetailActivity.class, new Intent(info)).setup().get();
        RecyclerView recommendations = activity.findViewById(R.id.recycler_view_recommendations);
        // The genre badge and the recommendations fill in only after the details load, so both are
        // polled.
        waitFor(() -> activity.findViewById(R.id.text_view_detail_genre_badge).isShown()
                && !TmdbData.titles(recommendations).isEmpty());
        assertEquals("Film 1", text(activity, R.id.text_view_title));
        assertEquals("2020", text(activity, R.id.text_view_year));
        assertEquals("⭐ 7.5", text(activity, R.id.text_view_rating));
        assertEquals("Movie", text(activity, R.id.text_view_type_badge));
        // Genre 27 from the data above is shown as Horror.
        assertEquals("Horror", text(activity, R.id.text_view_detail_genre_badge));
        assertEquals("About Film 1", text(activity, R.id.text_view_overview));
        assertEquals(List.of("Film 2"), TmdbData.titles(recommendations));

        activity.findViewById(R.id.button_watchlist).performClick();
        // The first tap adds id 11 and relabels the button, and the second tap removes it and
        // restores the label.
        assertEquals("✓ In List", text(activity, R.id.button_watchlist));
        assertTrue(new WatchlistManager(activity).isInWatchlist(11));
        activity.findViewById(R.id.button_watchlist).performClick();
        assertEquals("+ My List", text(activity, R.id.button_watchlist));

        activity.findViewById(R.id.button_play).performClick();
        // Play starts the player with the movie's name and an iframe embed whose source path ends
        // in movie/11.
        assertEquals("player Film 1 <iframe src=\"https://vidrock.ru/movie/11\" width=\"100%\" height=\"100%\""
                + " frameborder=\"0\" allowfullscreen></iframe>", started(activity));
        activity.findViewById(R.id.button_download).performClick();
        assertEquals(DownloadWebActivity.class.getName() + " https://downloads.example/get/movie/11", started(activity));

        // Opened with the item alone, it takes the id and type from the item.
        info.removeExtra("media_id");
        info.removeExtra("media_type");
        MediaDetailActivity fromItem = Robolectric.buildActivity(MediaDetailActivity.class, info).setup().get();
        RecyclerView more = fromItem.findViewById(R.id.recycler_view_recommendations);
        waitFor(() -> !TmdbData.titles(more).isEmpty());
        assertEquals(List.of("Film 2"), TmdbData.titles(more));
        fromItem.findViewById(R.id.button_play).performClick();
        assertTrue(started(fromItem).startsWith("player Film 1 <iframe src=\"https://vidrock.ru/movie/11\""));
        fromItem.findViewById(R.id.button_download).performClick();
        assertEquals(DownloadWebActivity.class.getName() + " https://downloads.example/get/movie/11", started(fromItem));

        // Opened with neither item nor id, it says so and closes.
        MediaDetailActivity empty = Robolectric.buildActivity(MediaDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MediaDetailActivity.class)).setup().get();
        assertEquals("Error loading media details", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    // Job 9: the show detail screen, opened from Home's TV spotlight: seasons, episodes, play, download.
    @Test
    public void showDetailListsSeasonEpisodesAndPlaysOrDownloadsThem() {
        TmdbData data = new TmdbData();
        data.add("movies", 11, "Film 1", 27, "2020-01-01");
        // A harmless mistake: an episode without a name.
        data.add("shows", 201, "Harbour", 18, "2019-09-10", "Low Tide,Pier", "Fog,,Storm");
        data.add("shows", 202, "Other Show", 35, "2019-09-10", "Pilot");
        data.serve(served);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching the spotlight to trending TV lists both shows in the order they were added.
        main.findViewById(R.id.button_trending_tv).performClick();
        RecyclerView spotlight = main.findViewById(R.id.recycler_view_spotlight);
        ServedData.waitFor(() -> TmdbData.titles(spotlight).equals(List.of("Harbour", "Other Show")));
        TmdbData.tap(spotlight, "Harbour");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Frames are paused again for this detail screen, for the same layout loop.
        ShadowChoreographer.setPaused(true);
        MediaDetailActivity activity = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();
        RecyclerView episodes = activity.findViewById(R.id.recycler_view_episodes);
        waitFor(() -> TmdbData.texts(episodes).contains("Pier"));
        assertEquals("TV Series", text(activity, R.id.text_view_type_badge));
        assertEquals("Drama", text(activity, R.id.text_view_detail_genre_badge));
        // The top download button is hidden for shows, and each episode row carries its own
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.button_download).getVisibility());
        // Each episode row gives four texts in order: EP number, name, Download, then the overview
        // fallback when none is given.
        assertEquals(List.of("EP 1", "Low Tide", "Download", "No overview available.", "EP 2", "Pier",
                "Download", "No overview available."), TmdbData.texts(episodes));

        Spinner seasons = activity.findViewById(R.id.spinner_seasons);
        assertEquals(2, seasons.getCount());
        // Picking the second season reloads the rows with Fog, the unnamed episode and Storm.
        seasons.setSelection(1);
        waitFor(() -> TmdbData.texts(episodes).contains("Storm"));
        // Index 5 is the second row's name, since row 0 holds texts 0 to 3 and row 1 holds 4 to 7.
        // The blank name falls back to "Episode 2".
        assertEquals("Episode 2", TmdbData.texts(episodes).get(5));
        TmdbData.tap(episodes, "Storm");
        // The player title joins show, season and episode as "Harbour - S2E3", and the embed path
        // carries tv/201/2/3.
        assertEquals("player Harbour - S2E3 <iframe src=\"https://vidrock.ru/tv/201/2/3\" width=\"100%\""
                + " height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>", started(activity));
        // Child 2 is the third row, Storm, so the download path carries show 201, season 2,
        // episode 3.
        episodes.getChildAt(2).findViewById(R.id.button_download_episode).performClick();
        assertEquals(DownloadWebActivity.class.getName() + " https://vidvault.ru/tv/201/2/3", started(activity));
        // The top play button still starts season 1 episode 1, whatever season the spinner shows.
        activity.findViewById(R.id.button_play).performClick();
        assertTrue(started(activity).startsWith("player Harbour - S1E1 <iframe src=\"https://vidrock.ru/tv/201/1/1\""));
    }
}
