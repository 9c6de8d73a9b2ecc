package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;

import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.TMDBApiClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TmdbPagingTest {

    @Rule
    public final ServedData served = new ServedData();

    /** One display page's ids and, last, the number of display pages. */
    private static List<Integer> discover(Map<String, String> params, int page) {
        AtomicReference<List<Integer>> result = new AtomicReference<>();
        // The callback answers off the test thread; the AtomicReference stays null until it does.
        TMDBApiClient.getInstance().discoverMedia("movie", params, page, new TMDBApiClient.TMDBPaginatedCallback() {
            @Override
            public void onSuccess(List<MediaItem> items, int resultPage, int totalPages) {
                List<Integer> ids = new ArrayList<>();
                for (MediaItem item : items) {
                    ids.add(item.getId());
                }
                ids.add(totalPages);
                result.set(ids);
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        ServedData.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Both ends are inclusive and totalPages is appended: range(43, 45, 3) is [43, 44, 45, 3].
     */
    private static List<Integer> range(int from, int to, int totalPages) {
        List<Integer> ids = new ArrayList<>();
        for (int id = from; id <= to; id++) {
            ids.add(id);
        }
        ids.add(totalPages);
        return ids;
    }

    // Display pages of 21 are cut from TMDB's pages of 20 with nothing skipped or repeated.
    @Test
    public void discoverPagesHoldTwentyOneAcrossTmdbPages() {
        TmdbData data = new TmdbData();
        // Adds 45 drama movies whose popularity falls as the ids rise. 45 items in pages of 21
        // give 3 display pages, and the last holds 43 to 45.
        for (int id = 1; id <= 45; id++) {
            data.add("movies", id, "Film " + id, 18, "2020-01-01");
        }
        // A comedy that the genre 18 filter must leave out.
        data.add("movies", 99, "Comedy", 35, "2020-01-01");
        data.serve(served);
        Map<String, String> params = new HashMap<>(Map.of("with_genres", "18"));
        assertEquals(range(1, 21, 3), discover(params, 1));
        // Ids 22 to 42 span TMDB's second page (21 to 40) and third page (41 to 45), so the cut
        // must carry over across that boundary.
        assertEquals(range(22, 42, 3), discover(params, 2));
        assertEquals(range(43, 45, 3), discover(params, 3));
        // The map is mutable, so this catches discoverMedia writing paging keys into it.
        assertEquals(Map.of("with_genres", "18"), params);
        // No hits still make one (empty) page.
        assertEquals(List.of(1), discover(Map.of("with_genres", "16"), 1));
    }
}
