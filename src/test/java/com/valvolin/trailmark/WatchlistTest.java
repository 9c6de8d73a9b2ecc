/*
 * Checks three things: that WatchlistManager moves the JSON list under "watchlist" in the
 * "watchlist_prefs" preferences into its own store exactly once, that it keeps one entry per id,
 * and that the My List tab shows the entries and opens their detail screen. Preferences are
 * written with commit, synchronously, so they are in place before the manager or the activity
 * reads them.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.activities.MediaDetailActivity;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.WatchlistManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    @Rule
    public final ServedData served = new ServedData();

    /**
     * The old store that the manager moves entries out of.
     */
    private static SharedPreferences legacy() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("watchlist_prefs", Context.MODE_PRIVATE);
    }

    private static MediaItem item(int id, String title) {
        MediaItem item = new MediaItem();
        item.setId(id);
        item.setTitle(title);
        item.setMediaType("movie");
        return item;
    }

    private static List<String> titles(WatchlistManager manager) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : manager.getWatchlist()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    // Job 10: My List shows the watchlist moved over from the old store; a tap opens the detail screen.
    @Test
    public void myListShowsTheMovedWatchlistAndOpensDetails() {
        // The second entry gives its title as "name" and has no rating or genres.
        legacy().edit().putString("watchlist", "[{\"id\": 11, \"title\": \"Film 1\", \"mediaType\": \"movie\","
                + " \"voteAverage\": 7.5, \"genreIds\": [27]}, {\"id\": 201, \"name\": \"Harbour\", \"mediaType\": \"tv\"}]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_watchlist);
        ServedData.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("WATCHLIST") != null);
        View list = activity.getSupportFragmentManager().findFragmentByTag("WATCHLIST").getView();
        ServedData.waitFor(() -> !TmdbData.titles(list).isEmpty());
        // The first card shows its title, its rating and the name of genre 27; the second card
        // shows only its title.
        assertEquals(List.of("Film 1", "\u2b50 7.5", "Horror", "Harbour"), TmdbData.texts(list.findViewById(R.id.recycler_view_watchlist)));
        assertFalse(list.findViewById(R.id.text_view_empty_state).isShown());

        TmdbData.tap(list, "Harbour");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail screen receives the id, the media type and the whole item.
        assertEquals(201, intent.getIntExtra("media_id", -1));
        assertEquals("tv", intent.getStringExtra("media_type"));
        assertEquals("Harbour", ((MediaItem) intent.getSerializableExtra("media_item")).getTitle());
    }

    // The watchlist keeps one entry an id, and the old store is moved over only once.
    @Test
    public void watchlistDedupesAndMovesTheOldStoreOnce() {
        legacy().edit().putString("watchlist", "[{\"id\": 1, \"title\": \"Old One\"}]").commit();
        WatchlistManager manager = new WatchlistManager(RuntimeEnvironment.getApplication());
        assertEquals(List.of("Old One"), titles(manager));
        // Reading the list moved the entry over and removed the old key.
        assertFalse(legacy().contains("watchlist"));

        manager.addToWatchlist(item(2, "Two"));
        // Adding the same id again keeps the first entry, titled Two.
        manager.addToWatchlist(item(2, "Two again"));
        // Toggling an id that is already on the list removes it.
        manager.toggleWatchlist(item(1, "Old One"));
        assertEquals(List.of("Two"), titles(manager));
        manager.toggleWatchlist(item(2, "Two"));
        assertEquals(List.of(), titles(manager));

        // An emptied list is still the list: the old store is not moved over again.
        legacy().edit().putString("watchlist", "[{\"id\": 3, \"title\": \"Stale\"}]").commit();
        assertEquals(List.of(), titles(new WatchlistManager(RuntimeEnvironment.getApplication())));
    }
}
