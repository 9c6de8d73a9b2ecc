/*
 * Exercises MainActivity's Home screen against TMDB-style data that TmdbData builds and serves
 * through the ServedData rule. It covers the titled rows, the rotating hero and its buttons, the
 * movies/TV spotlight toggle, pull to refresh, and the "See all" links into the Movies and TV
 * tabs. Answers arrive off the main thread, so the test polls with ServedData.waitFor, and it
 * advances the main looper's clock to drive the hero's timer. All the steps share one activity and
 * build on each other: the refresh step adds a film to the same data, and the "See all" steps rely
 * on the rows loaded at the start.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.activities.MediaDetailActivity;
import com.valvolin.trailmark.activities.MediaSearchActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.MediaItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A fresh rule per test method, into which TmdbData.serve puts this test's answers.
     */
    @Rule
    public final ServedData served = new ServedData();

    // Job 4: Home's hero, spotlight toggle, titled rows, pull to refresh, search bar and "See all".
    @Test
    public void homeShowsHeroSpotlightAndRowsAndOpensTheirScreens() throws Exception {
        TmdbData data = new TmdbData();
        for (int i = 1; i <= 6; i++) {
            // Only Film 1 gets 27, and the Horror row later holds Film 1 alone with a "Horror"
            // badge. The date string is valid only for single-digit i; for example, i = 3 gives
            // "2020-01-03".
            data.add("movies", 10 + i, "Film " + i, i == 1 ? 27 : 18, "2020-01-0" + i);
        }
        // A harmless mistake: an unrated film gets no rating badge.
        data.add("movies", 17, "Film 7", 35, "2020-01-07").addProperty("vote_average", 0);
        for (int i = 1; i <= 12; i++) {
            // Twelve shows, more than the ten that the TV spotlight is later shown to hold.
            data.add("shows", 100 + i, "Series " + i, 18, "2019-05-01");
        }
        data.serve(served);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        View home = activity.findViewById(R.id.recycler_view_home_rows);
        // The wait ends only once both of these rows are present, and only then is the full text
        // list read.
        ServedData.waitFor(() -> TmdbData.texts(home).contains("Documentaries")
                && TmdbData.texts(home).contains("Horror Movies"));
        List<String> rows = TmdbData.texts(home);
        for (String title : new String[]{"Trending Now", "Popular Movies", "Popular TV Shows", "Top Rated Movies",
                "Top Rated TV Shows", "New Releases", "Currently Airing", "Action Movies", "Comedy Movies",
                "Sci-Fi Movies"}) {
            assertTrue(title, rows.contains(title));
        }
        // Horror Movies: the one horror film, with its rating and genre badges.
        List<String> horror = rows.subList(rows.indexOf("Horror Movies"), rows.indexOf("Comedy Movies"));
        assertEquals(List.of("Horror Movies", "See all", "Film 1", "\u2b50 7.5", "Horror"), horror);
        List<String> comedy = rows.subList(rows.indexOf("Comedy Movies"), rows.indexOf("Sci-Fi Movies"));
        // Film 7's row has no rating text between its name and genre badge, because its
        // vote_average is 0.
        assertEquals(List.of("Comedy Movies", "See all", "Film 7", "Comedy"), comedy);

        TextView heroTitle = activity.findViewById(R.id.text_view_hero_title);
        ServedData.waitFor(() -> heroTitle.getText().toString().equals("Film 1"));
        assertEquals("2020", ((TextView) activity.findViewById(R.id.text_view_hero_year)).getText().toString());
        assertEquals("⭐ 7.5", ((TextView) activity.findViewById(R.id.text_view_hero_rating)).getText().toString());
        // The hero rotates every six seconds through the top five only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Film 2", heroTitle.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertEquals("Film 1", heroTitle.getText().toString());

        activity.findViewById(R.id.button_hero_play).performClick();
        Intent play = shadow.getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        Channel channel = play.getParcelableExtra("channel");
        assertEquals("Film 1", channel.getName());
        // Play hands the hero film over as a channel whose URL is embed HTML for id 11, the first
        // film's id (10 + 1).
        assertTrue(channel.getUrl(), channel.getUrl().contains("<iframe src=\"https://vidrock.ru/movie/11\""));
        activity.findViewById(R.id.button_hero_info).performClick();
        Intent info = shadow.getNextStartedActivity();
        assertEquals(MediaDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(11, ((MediaItem) info.getSerializableExtra("media_item")).getId());
        assertEquals("movie", info.getStringExtra("media_type"));
        activity.findViewById(R.id.search_bar_container).performClick();
        assertEquals(MediaSearchActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The spotlight shows the trending movies, and after the TV toggle the top ten shows.
        RecyclerView spotlight = activity.findViewById(R.id.recycler_view_spotlight);
        // Seven cards means every movie added above is shown. After the TV toggle the count is
        // capped at 10 of the 12 shows.
        assertEquals(7, spotlight.getAdapter().getItemCount());
        activity.findViewById(R.id.button_trending_tv).performClick();
        ServedData.waitFor(() -> TmdbData.texts(spotlight).contains("Series 1"));
        assertEquals(10, spotlight.getAdapter().getItemCount());
        // Movies then TV again: the movies that answer after the second tap are not shown.
        List<Integer> shown = TmdbData.shownCounts(spotlight);
        activity.findViewById(R.id.button_trending_movies).performClick();
        Thread.sleep(500);
        activity.findViewById(R.id.button_trending_tv).performClick();
        ServedData.waitFor(() -> !shown.isEmpty());
        // The only update is the TV list of 10, so the movies answer from the first tap never
        // replaced it.
        assertEquals(List.of(10), shown);

        // Pull to refresh loads the hero again.
        data.add("movies", 18, "Premiere", 18, "2021-03-03").addProperty("popularity", 5000);
        data.serve(served);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // mListener is SwipeRefreshLayout's private field. Calling the listener found there runs
        // the same refresh that a pull gesture reports.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        ServedData.waitFor(() -> heroTitle.getText().toString().equals("Premiere") && !refresh.isRefreshing());

        // "See all" of a genre row opens the Movies tab on that genre; of a TV row, the TV tab.
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        // The row title's parent also holds that row's "See all", so the tap stays inside the
        // Horror row.
        TmdbData.tap((View) TmdbData.find(home, "Horror Movies").getParent(), "See all");
        ServedData.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("MOVIES") != null);
        assertEquals(R.id.nav_movies, navigation.getSelectedItemId());
        Spinner genre = activity.getSupportFragmentManager().findFragmentByTag("MOVIES").getView()
                .findViewById(R.id.spinner_genre);
        assertEquals("Horror", genre.getSelectedItem());
        // Home is selected again and the looper idled so the tab switch completes before the TV
        // row's link is tapped.
        navigation.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        TmdbData.tap((View) TmdbData.find(home, "Popular TV Shows").getParent(), "See all");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_tvshows, navigation.getSelectedItemId());
    }
}
