/*
 * Checks the Movies tab, the TV Shows tab and media search against fake TMDB answers. TmdbData
 * holds the fake catalogue and serves it through the ServedData rule. Each test opens a screen,
 * then waits for its grid, page label or toast to reach an expected state before going on. The
 * helpers hide the waiting: openTab lets a tab's first loads settle, select picks a spinner entry
 * by its label, waitForTitles polls the grid's titles, and pageInfo reads the page label only
 * while it is shown.
 */
package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.activities.MediaSearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Serves the fake responses; putting an empty body at an address makes the next fetch from it
     * fail.
     */
    @Rule
    public final ServedData served = new ServedData();

    /** Opens a bottom tab and gives its view. */
    private static View openTab(int item, String tag) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        // Waits until the tab's fragment exists under its tag, because its view is read from that
        // fragment below.
        ServedData.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The first frames lay the spinners out, and each reports its first selection with a load
        // of page 1, as on a device; those loads answer before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // The first load is over once the refresh indicator stops.
        ServedData.waitFor(() -> !((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        // The short real sleep and the final idle let late responses and their UI updates land, so
        // each test starts from a settled tab.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void select(View tab, int spinnerId, String name) {
        Spinner spinner = tab.findViewById(spinnerId);
        // Compares each entry with the label and selects every match, so the last match wins; a
        // label with no match leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
            }
        }
    }

    private static void waitForTitles(View tab, String... titles) {
        // Polls until the titles equal the given list exactly, order included.
        ServedData.waitFor(() -> TmdbData.titles(tab).equals(List.of(titles)));
    }

    private static String pageInfo(View tab) {
        TextView info = tab.findViewById(R.id.text_view_page_info);
        // Gives null when the label is not shown, which the tests expect once a filter leaves a
        // single page.
        return info.isShown() ? info.getText().toString() : null;
    }

    // Job 5: the Movies tab discovers movies by genre, sort and year, 21 to a page, with previous/next.
    @Test
    public void moviesTabPagesAndFiltersByGenreSortAndYear() {
        TmdbData data = new TmdbData();
        for (int i = 1; i <= 21; i++) {
            // 21 items of genre 18 fill page 1; the two genre 27 films, picked later by the Horror
            // entry, land on page 2.
            data.add("movies", i, "Film " + i, 18, "2020-02-02");
        }
        data.add("movies", 22, "Fright One", 27, "2021-06-01");
        data.add("movies", 23, "Fright Two", 27, "2022-06-01");
        data.serve(served);
        View tab = openTab(R.id.nav_movies, "MOVIES");
        RecyclerView grid = tab.findViewById(R.id.recycler_view_movies);
        ServedData.waitFor(() -> "Page 1 of 2".equals(pageInfo(tab)));
        assertEquals(21, grid.getAdapter().getItemCount());
        assertEquals(List.of("Film 1", "Film 2", "Film 3"), TmdbData.titles(grid).subList(0, 3));
        // A Next that fails leaves the next Next on page 2.
        served.put("api.themoviedb.org/catalogue.json", "");
        tab.findViewById(R.id.button_next_page).performClick();
        ServedData.waitFor(() -> "Error: Failed to discover movie".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the toast, so a later wait on the same error text can only match a new toast.
        ShadowToast.reset();
        data.serve(served);
        tab.findViewById(R.id.button_next_page).performClick();
        waitForTitles(grid, "Fright One", "Fright Two");
        assertEquals("Page 2 of 2", pageInfo(tab));
        tab.findViewById(R.id.button_prev_page).performClick();
        // Back on page 1, the test waits for both the label and the full 21 items.
        ServedData.waitFor(() -> "Page 1 of 2".equals(pageInfo(tab)) && grid.getAdapter().getItemCount() == 21);

        select(tab, R.id.spinner_genre, "Horror");
        waitForTitles(grid, "Fright One", "Fright Two");
        // The Horror filter leaves two titles on one page, so the page label is hidden.
        assertNull(pageInfo(tab));
        select(tab, R.id.spinner_sort, "Release Date");
        // Release Date sorting puts the 2022 film ahead of the 2021 one, newest first.
        waitForTitles(grid, "Fright Two", "Fright One");
        // A "from" year alone means that one year.
        ((EditText) tab.findViewById(R.id.edit_text_year_from)).setText("2021");
        tab.findViewById(R.id.button_apply_year).performClick();
        // Fright Two, from 2022, drops out of the single year 2021.
        waitForTitles(grid, "Fright One");

        // A failed fetch says so and keeps the grid.
        served.put("api.themoviedb.org/catalogue.json", "");
        tab.findViewById(R.id.button_apply_year).performClick();
        ServedData.waitFor(() -> "Error: Failed to discover movie".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the grid still holds the last good result.
        assertEquals(List.of("Fright One"), TmdbData.titles(grid));
    }

    // Job 6: the TV Shows tab, the same for shows.
    @Test
    public void tvTabPagesAndFiltersByGenreSortAndYears() throws InterruptedException {
        TmdbData data = new TmdbData();
        for (int i = 1; i <= 21; i++) {
            data.add("shows", i, "Series " + i, 18, "2015-02-02");
        }
        data.add("shows", 22, "Precinct", 80, "2018-06-01");
        data.add("shows", 23, "Cold Case Files", 80, "2019-06-01");
        // Three genre 80 shows, selected below by the Crime entry, dated 2018, 2019 and 2012,
        // which the sort and the year bound reorder and cut.
        data.add("shows", 24, "Old Beat", 80, "2012-06-01");
        data.serve(served);
        View tab = openTab(R.id.nav_tvshows, "TVSHOWS");
        RecyclerView grid = tab.findViewById(R.id.recycler_view_tvshows);
        ServedData.waitFor(() -> "Page 1 of 2".equals(pageInfo(tab)));
        assertEquals(List.of("Series 1", "Series 2", "Series 3"), TmdbData.titles(grid).subList(0, 3));
        tab.findViewById(R.id.button_next_page).performClick();
        waitForTitles(grid, "Precinct", "Cold Case Files", "Old Beat");
        assertEquals("Page 2 of 2", pageInfo(tab));

        select(tab, R.id.spinner_genre, "Crime");
        // The three crime shows fit on one page, so the label disappears.
        ServedData.waitFor(() -> pageInfo(tab) == null);
        select(tab, R.id.spinner_sort, "Release Date");
        // Newest first: 2019, 2018, 2012.
        waitForTitles(grid, "Cold Case Files", "Precinct", "Old Beat");
        // A "to" year alone bounds the dates from above only.
        ((EditText) tab.findViewById(R.id.edit_text_year_to)).setText("2018");
        tab.findViewById(R.id.button_apply_year).performClick();
        // A to-year of 2018 drops the 2019 show and keeps the 2018 and 2012 ones.
        waitForTitles(grid, "Precinct", "Old Beat");

        // A year applied while Next still loads: the page that answers late is not shown.
        ((EditText) tab.findViewById(R.id.edit_text_year_to)).setText("");
        // With the to-year cleared, the from-year of 2019 set below is the only year bound,
        // leaving Cold Case Files as the one match.
        select(tab, R.id.spinner_genre, "All Genres");
        ServedData.waitFor(() -> "Page 1 of 2".equals(pageInfo(tab)));
        // Ending with a list holding only 1 shows that the one-title year result was displayed and
        // the late page 2 never was.
        List<Integer> shown = TmdbData.shownCounts(grid);
        tab.findViewById(R.id.button_next_page).performClick();
        // A real sleep, so the Next request is still in flight when the year is applied.
        Thread.sleep(500);
        ((EditText) tab.findViewById(R.id.edit_text_year_from)).setText("2019");
        tab.findViewById(R.id.button_apply_year).performClick();
        waitForTitles(grid, "Cold Case Files");
        assertEquals(List.of(1), shown);
    }

    // Job 7: media search by a query from the Home search bar, movies and shows only, page by page.
    @Test
    public void searchFindsMoviesAndShowsPageByPage() {
        TmdbData data = new TmdbData();
        data.add("people", 40, "Star Person", 18, "");
        for (int i = 1; i <= 20; i++) {
            data.add("movies", i, "Star Film " + i, 18, "2020-02-02");
        }
        data.add("shows", 30, "Star Series", 18, "2020-02-02");
        data.add("movies", 31, "Moon Film", 18, "2020-02-02");
        data.serve(served);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search_bar_container).performClick();
        // The intent the search bar started is reused to build the search activity, so that
        // activity gets whatever the bar sent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        MediaSearchActivity activity = Robolectric.buildActivity(MediaSearchActivity.class, intent).setup().get();
        SearchView search = activity.findViewById(R.id.search_view);
        RecyclerView grid = activity.findViewById(R.id.recycler_view_results);
        View root = activity.getWindow().getDecorView();

        // An empty query searches nothing.
        search.setQuery("  ", true);
        shadowOf(Looper.getMainLooper()).idle();
        // A whitespace-only query leaves the grid empty and does not show the empty-state message.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_empty).getVisibility());

        search.setQuery("star", true);
        // The query matches 22 results: 20 films, one show and one person. At 20 to a page that
        // makes two pages, and Moon Film does not match.
        ServedData.waitFor(() -> "Page 1 of 2".equals(pageInfo(root)));
        // TMDB's first page holds the person and 19 films; the person is left out.
        assertEquals(19, grid.getAdapter().getItemCount());
        assertEquals("Star Film 1", TmdbData.titles(grid).get(0));
        activity.findViewById(R.id.button_next_page).performClick();
        waitForTitles(grid, "Star Film 20", "Star Series");
        assertEquals("Page 2 of 2", pageInfo(root));

        search.setQuery("comet", true);
        // A query with no match shows the empty-state text, and the grid is cleared.
        ServedData.waitFor(() -> activity.findViewById(R.id.text_view_empty).isShown());
        assertEquals(List.of(), TmdbData.titles(grid));
    }
}
