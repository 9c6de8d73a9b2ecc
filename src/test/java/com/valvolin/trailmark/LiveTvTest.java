/*
 * Covers MainActivity's Live tab and the screens it opens: live events, channels, premium
 * channels, categories, countries, favourites and search results, plus the horizontal row
 * adapters. Data is either put into ServedData as JSON or M3U text under host/path keys, or placed
 * straight into TempDataManager and FavoritesManager. Answers arrive asynchronously, so the
 * helpers poll with ServedData.waitFor and step the main looper one frame at a time. A tap is
 * checked through the Intent it started, which started() pops and opened() or startOpened()
 * verify; startOpened() then builds the next screen from that very Intent. Pull to refresh goes
 * through the SwipeRefreshLayout's own listener, followed by a tap in the confirmation dialog
 * where a page shows one.
 */
package com.valvolin.trailmark;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.valvolin.trailmark.activities.CategoryChannelsActivity;
import com.valvolin.trailmark.activities.CountryChannelsActivity;
import com.valvolin.trailmark.activities.LiveCategoryChannelsActivity;
import com.valvolin.trailmark.activities.SearchResultsActivity;
import com.valvolin.trailmark.activities.StreamSnifferActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.activities.WebViewPlayerActivity;
import com.valvolin.trailmark.adapters.CategoryAdapter;
import com.valvolin.trailmark.adapters.HorizontalCategoryAdapter;
import com.valvolin.trailmark.adapters.HorizontalChannelAdapter;
import com.valvolin.trailmark.adapters.HorizontalCountryAdapter;
import com.valvolin.trailmark.adapters.HorizontalFavoritesAdapter;
import com.valvolin.trailmark.adapters.HorizontalRecentChannelsAdapter;
import com.valvolin.trailmark.adapters.TrendingCarouselAdapter;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.TempDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test here runs on a 400 by 1600 dp screen, so lists are laid out in a tall window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class LiveTvTest {

    /**
     * A fresh rule per test method. Sources that a test does not put into it are left unanswered,
     * which the failed-load tests rely on.
     */
    @Rule
    public final ServedData served = new ServedData();

    /** Runs the main looper through the next frame (layout needs one). */
    static void idle() {
        // Twenty milliseconds of looper time, enough for one frame of pending layout and posted
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Starts the app on the Live tab's given page; returns the page's view. */
    static View openLivePage(int tab) {
        // Each call builds a new MainActivity. The empty-data test calls it twice to make a second
        // visit to the same pages.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_live);
        // The Live tab must be created and laid out before its TabLayout can be found and a page
        // tab selected.
        idle();
        return livePage(activity, tab).getView();
    }

    /** Taps the Live tab's page tab; returns that page. */
    static Fragment livePage(Activity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout_live)).getTabAt(tab).select();
        idle();
        // Pages are looked up in the LIVE fragment's child manager under "f" plus the tab index.
        // The lookup gives null if no page has been added under that tag.
        return ((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("LIVE")
                .getChildFragmentManager().findFragmentByTag("f" + tab);
    }

    /** The latest started activity (older ones are dropped). */
    static Intent started() {
        // Pops one started Intent, then drains the rest of the queue, so a later check sees only
        // what a later tap starts. It returns null when nothing was started, which the
        // empty-category check asserts.
        Intent latest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        return latest;
    }

    /** A channel linked to https://streams.example/{name}.m3u8. */
    static Channel channel(String name, String category) {
        return new Channel(name, "https://streams.example/" + name.toLowerCase().replace(" ", "") + ".m3u8", "", category);
    }

    /** Checks the last started screen; returns its "channel" extra. */
    static Channel opened(Class<?> screen) {
        // This fails on a null Intent, so only use it where a tap must have started a screen.
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return (Channel) intent.getSerializableExtra("channel");
    }

    /** JSON written with single quotes. */
    static String json(String text) {
        // Every single quote becomes a double quote, so the text itself must hold no apostrophe.
        return text.replace('\'', '"');
    }

    /** The given view's texts in the list's rows, once laid out. */
    static List<String> texts(RecyclerView list, int id) {
        // Every position is fetched through row(), which keeps polling until that position has a
        // laid-out holder. The whole list therefore has to come into the laid-out window.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int position) {
        // Each poll requests a layout and runs a frame before checking again.
        ServedData.waitFor(() -> {
            // A page laid out while it scrolls in can drop its list's layout request.
            list.requestLayout();
            idle();
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        // Reads the holder again after the wait. The holder the condition saw is not kept.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void waitForRows(RecyclerView list, int count) {
        // Waits on the adapter count only. The rows may not be laid out yet, which is why texts()
        // goes through row().
        ServedData.waitFor(() -> list.getAdapter().getItemCount() == count);
    }

    /**
     * Passing false changes only the query text, so the page's text-change filtering runs without
     * a submit.
     */
    static void search(View page, String query) {
        ((SearchView) page.findViewById(R.id.search_view)).setQuery(query, false);
    }

    /** A pull on the list, as the swipe gesture reports it. */
    static void pull(View page) {
        // Reads SwipeRefreshLayout's private mListener to run the page's own refresh. A missing or
        // unreadable field turns into an AssertionError that fails the test.
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // One frame lets the page show its confirmation dialog or start its reload.
        idle();
    }

    /**
     * Taps, for example, BUTTON_POSITIVE on the newest dialog shown. It assumes that dialog is an
     * AppCompat AlertDialog.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static boolean refreshing(View page) {
        // True while the page's pull-to-refresh spinner is showing. The failed-load tests wait for
        // it to turn false.
        return ((SwipeRefreshLayout) page.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    /** Starts the screen the last tap opened, as Android would. */
    static <T extends Activity> T startOpened(Class<T> screen) {
        // Unlike opened(), this builds and sets up the screen from the same Intent the tap made.
        // Its extras, and anything handed over through TempDataManager, therefore reach that
        // screen.
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Job 11: the Live tab's five tabs hold the live events, channels, premium, categories and countries pages.
    @Test
    public void liveTabHoldsTheFivePages() {
        // The page view's context is the MainActivity that openLivePage built, and its TabLayout
        // is found from there.
        Activity activity = (Activity) openLivePage(0).getContext();
        TabLayout tabs = activity.findViewById(R.id.tab_layout_live);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each entry pairs a tab's label with the simple class name of the page that selecting
            // it brings up.
            seen.add(tabs.getTabAt(i).getText() + " " + livePage(activity, i).getClass().getSimpleName());
        }
        assertEquals(asList("Live LiveFragment", "Channels ChannelsFragment", "Premium PremiumChannelsFragment",
                "Categories CategoriesFragment", "Countries CountriesFragment"), seen);
    }

    /**
     * Builds one event as single-quoted JSON for json(). The stream text is inserted raw into the
     * channels array, so an empty string gives an event with no channels.
     */
    private static String event(String teams, String status, String stream) {
        // The teams must contain " vs "; otherwise team[1] is out of range.
        String[] team = teams.split(" vs ");
        return "{'homeTeam': '" + team[0] + "', 'awayTeam': '" + team[1] + "', "
                + "'status': '" + status + "', 'channels': [" + stream + "]}";
    }

    // Job 12: live events grouped by sport (after a failed fetch and a pull), searched, opened in status order.
    @Test
    public void liveEventsGroupBySportAndOpenTheirStreams() {
        View page = openLivePage(0);
        RecyclerView groups = page.findViewById(R.id.recycler_view_live);
        // Nothing has been served yet, so the first fetch fails and the page reports it in a
        // toast.
        ServedData.waitFor(() -> "Failed to load live streams".equals(ShadowToast.getTextOfLatestToast()));

        // Soccer has three events with one channel each. Basketball has one event with an empty
        // channels list.
        served.put("api.cdnlivetv.tv/api/v1/events/sports/index.json", json("{'cdn-live-tv': {'soccer': ["
                + event("East Athletic vs West United", "FT", "{'channel_name': 'Replay', 'url': 'https://streams.example/replay.mp4'}") + ","
                + event("North Town vs South Port", "NS", "{'channel_name': 'Premium Sports 1', "
                        + "'url': 'https://api.cdnlivetv.tv/api/v1/channels/player/?name=ps1&code=es'}") + ","
                + event("Harbour City vs Valley Rovers", "1H", "{'channel_name': 'Valley Sports', "
                        + "'url': 'https://streams.example/valley.m3u8'}") + "],"
                + "'basketball': [" + event("Harbour Hawks vs Metro Giants", "Q3", "") + "]}}"));
        // This page reloads at once on a pull. No dialog is answered here, unlike on the channels,
        // categories and countries pages.
        pull(page);
        waitForRows(groups, 2);
        int soccer = texts(groups, R.id.text_view_category_name).indexOf("Soccer");
        // "3 channels" counts the three soccer events, one card each.
        assertEquals("3 channels", texts(groups, R.id.text_view_channel_count).get(soccer));
        // The group search ignores case, so "BASKET" keeps Basketball. The empty query that
        // follows restores both groups.
        search(page, "BASKET");
        assertEquals(asList("Basketball"), texts(groups, R.id.text_view_category_name));
        search(page, "");

        row(groups, soccer).performClick();
        LiveCategoryChannelsActivity events = startOpened(LiveCategoryChannelsActivity.class);
        RecyclerView list = events.findViewById(R.id.recycler_view_live_streams);
        // The order follows status, not the served order: 1H comes first as LIVE, NS second as
        // UPCOMING, FT last as FINISHED.
        assertEquals(asList("Harbour City vs Valley Rovers", "North Town vs South Port", "East Athletic vs West United"),
                texts(list, R.id.text_name));
        assertEquals(asList("LIVE", "UPCOMING", "FINISHED"), texts(list, R.id.text_badge));
        ((ViewGroup) row(list, 0).findViewById(R.id.layout_channel_options)).getChildAt(0).performClick();
        // A plain .m3u8 option opens the native player, and the channel it receives is marked as a
        // live stream.
        Channel stream = opened(VideoPlayerActivity.class);
        assertEquals("https://streams.example/valley.m3u8", stream.getUrl());
        assertTrue(stream.isLiveStream());
        ((ViewGroup) row(list, 1).findViewById(R.id.layout_channel_options)).getChildAt(0).performClick();
        // An option whose URL is a cdnlivetv player address goes to the stream sniffer instead.
        opened(StreamSnifferActivity.class);

        ((SearchView) events.findViewById(R.id.search_view)).setQuery("north", false);
        // Searching inside the category matches the event names, ignoring case.
        assertEquals(asList("North Town vs South Port"), texts(list, R.id.text_name));
    }

    // Job 12: a card rebound to an event without a poster keeps no other event's poster.
    @Test
    public void anEventWithoutAPosterShowsNoOtherEventsPoster() {
        // Only Cup Final's poster address has an answer. League Match, built by channel(), has an
        // empty poster.
        served.put("streams.example/final.png", "poster");
        TempDataManager.getInstance().setCategoryData("Soccer", asList(
                new Channel("Cup Final", "https://streams.example/final.m3u8", "https://streams.example/final.png", "Soccer"),
                channel("League Match", "Soccer")));
        LiveCategoryChannelsActivity events = Robolectric.buildActivity(LiveCategoryChannelsActivity.class).setup().get();
        RecyclerView list = events.findViewById(R.id.recycler_view_live_streams);
        ImageView poster = row(list, 0).findViewById(R.id.image_poster);
        // Row 0 first shows Cup Final, so its image view ends up holding the loaded bitmap.
        ServedData.waitFor(() -> poster.getDrawable() instanceof BitmapDrawable);
        ((SearchView) events.findViewById(R.id.search_view)).setQuery("league", false);
        // Gives ServedData.waitFor one pass, with a condition that already holds, before the
        // rebound row is checked.
        ServedData.waitFor(() -> true);
        // After filtering, row 0 shows League Match. Its image must not still hold Cup Final's
        // bitmap.
        assertFalse(((ImageView) row(list, 0).findViewById(R.id.image_poster)).getDrawable() instanceof BitmapDrawable);
    }

    // Job 13: channels, list and embeds merged, search, favourite, players, refresh with offline copy.
    @Test
    public void channelsMergeListAndEmbedsAndRefreshKeepsTheOfflineEmbeds() {
        // Retired carries visible false, so only the two other list channels may appear.
        served.put("channels.example/data/new_channels.json", json("{'channels': ["
                + "{'name': 'Harbour News', 'category': 'News', 'url': 'https://streams.example/harbour.m3u8'},"
                + "{'name': 'Valley Sports', 'category': 'Sports', 'url': 'https://streams.example/valley.m3u8'},"
                + "{'name': 'Retired', 'url': 'https://streams.example/retired.m3u8', 'visible': false}]}"));
        served.put("channels.example/data/embeds.json", json("{'channels': [{'name': 'Arena One', "
                + "'category': 'Sports', 'embed_url': 'https://site.example/embed/arena'}]}"));
        View page = openLivePage(1);
        RecyclerView list = page.findViewById(R.id.recycler_view_channels);
        waitForRows(list, 3);
        // List channels come first in served order, then embed channels, for three rows.
        assertEquals(asList("Harbour News", "Valley Sports", "Arena One"), texts(list, R.id.text_view_name));
        search(page, "SPORTS");
        assertEquals(asList("Valley Sports", "Arena One"), texts(list, R.id.text_view_name));
        search(page, "");

        // The heart on row 0 stores Harbour News through the same FavoritesManager storage the
        // test reads back.
        row(list, 0).findViewById(R.id.image_view_favorite).performClick();
        assertEquals("Harbour News", new FavoritesManager(page.getContext()).getFavorites().get(0).getName());
        row(list, 0).performClick();
        assertEquals("https://streams.example/harbour.m3u8", opened(VideoPlayerActivity.class).getUrl());
        row(list, 2).performClick();
        // An embed channel opens the WebView player, with its embed_url wrapped in iframe HTML.
        assertTrue(opened(WebViewPlayerActivity.class).getUrl().startsWith("<iframe src=\"https://site.example/embed/arena\""));

        // The embeds fail on the refresh: their offline copy stays beside the new list.
        served.put("channels.example/data/new_channels.json", json("{'channels': [{'name': 'Metro Weather', "
                + "'category': 'News', 'url': 'https://streams.example/metro.m3u8'}]}"));
        // An HTML answer where JSON is expected makes the embeds fetch fail on this refresh.
        served.put("channels.example/data/embeds.json", "<html>down</html>");
        pull(page);
        // The channels page asks before refreshing, and the positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForRows(list, 2);
        // The new list fully replaces the old list channels. Arena One comes from the embeds'
        // offline copy, which makes two rows.
        assertEquals(asList("Metro Weather", "Arena One"), texts(list, R.id.text_view_name));
    }

    // Job 14: premium then regular categories, search, refresh after confirmation, a category's channels.
    @Test
    public void categoriesListPremiumFirstAndOpenTheirChannels() {
        // Premium categories are built from this JSON list and its embeds. Regular categories come
        // from the M3U groups served below.
        served.put("media-host.example/data/new_channels.json", json("{'channels': ["
                + "{'name': 'Premium Cinema', 'category': 'Premium Movies', 'url': 'https://streams.example/pc.m3u8'},"
                + "{'name': 'Premium Sports 1', 'category': 'Premium Sports', 'url': 'https://streams.example/ps.m3u8'}]}"));
        served.put("media-host.example/data/embeds.json", json("{'channels': [{'name': 'Premium Arena', "
                + "'category': 'Premium Sports', 'embed_url': 'https://site.example/embed/pa'}]}"));
        // Each #EXTINF line's group-title gives the category, and the text after its comma gives
        // the channel name. The next line is the stream address.
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Harbour News\nhttps://streams.example/harbour.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sports\",Valley Sports\nhttps://streams.example/valley.m3u8\n"
                + "#EXTINF:-1 group-title=\"News\",City News\nhttps://streams.example/city.m3u8\n";
        served.put("iptv-org.github.io/iptv/index.category.m3u", m3u);
        View page = openLivePage(3);
        RecyclerView list = page.findViewById(R.id.recycler_view_categories);
        waitForRows(list, 4);
        // Premium categories come first. Counts are worked from the data: Premium Sports has 2
        // (one list channel plus the Premium Arena embed), News has 2 (Harbour, City), and Premium
        // Movies and Sports have 1 each.
        assertEquals(asList("Premium Movies", "Premium Sports", "News", "Sports"),
                texts(list, R.id.text_view_category_name));
        assertEquals(asList("1 channels", "2 channels", "2 channels", "1 channels"),
                texts(list, R.id.text_view_channel_count));
        search(page, "sports");
        assertEquals(asList("Premium Sports", "Sports"), texts(list, R.id.text_view_category_name));
        search(page, "");

        served.put("iptv-org.github.io/iptv/index.category.m3u",
                m3u + "#EXTINF:-1 group-title=\"Music\",TuneBox\nhttps://streams.example/tunebox.m3u8\n");
        pull(page);
        // Declining leaves the five-group M3U unread. The spinner is cleared, and the four rows
        // stay.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(refreshing(page));
        pull(page);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After confirming, Music is added. The regular groups stay sorted by name after the
        // premium ones: Music, News, Sports.
        waitForRows(list, 5);
        assertEquals(asList("Premium Movies", "Premium Sports", "Music", "News", "Sports"),
                texts(list, R.id.text_view_category_name));

        // Position 3 is News in the five-row list.
        row(list, 3).performClick();
        CategoryChannelsActivity category = startOpened(CategoryChannelsActivity.class);
        // The category screen's search hint is built from the category name handed over by the
        // tap.
        assertEquals("Search channels in News...", ((SearchView) category.findViewById(R.id.search_view)).getQueryHint());
        RecyclerView channels = category.findViewById(R.id.recycler_view_channels);
        assertEquals(asList("Harbour News", "City News"), texts(channels, R.id.text_view_name));
        row(channels, 1).performClick();
        assertEquals("https://streams.example/city.m3u8", opened(VideoPlayerActivity.class).getUrl());
    }

    // Job 15: countries, a failed first load, refresh after confirmation, search, a country's channels.
    @Test
    public void countriesLoadAfterAFailedFetchAndOpenTheirChannels() {
        // No country list is served, so the first load fails and ends with an empty adapter once
        // the spinner stops.
        View page = openLivePage(4);
        RecyclerView list = page.findViewById(R.id.recycler_view_countries);
        ServedData.waitFor(() -> !refreshing(page));
        assertEquals(0, list.getAdapter().getItemCount());

        served.put("iptv-org.github.io/iptv/index.country.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"United States\",Valley Sports\nhttps://streams.example/valley.m3u8\n"
                + "#EXTINF:-1 group-title=\"Germany\",TuneBox\nhttps://streams.example/tunebox.m3u8\n"
                + "#EXTINF:-1 group-title=\"United States\",City News\nhttps://streams.example/city.m3u8\n");
        pull(page);
        // The countries page also asks before refreshing, and the positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForRows(list, 2);
        // The groups are sorted by name: Germany comes before United States, though United States
        // is served first.
        assertEquals(asList("Germany", "United States"), texts(list, R.id.text_view_category_name));
        search(page, "united");
        // Two channels: Valley Sports and City News share the United States group.
        assertEquals(asList("2 channels"), texts(list, R.id.text_view_channel_count));

        // With the search still on "united", row 0 is United States.
        row(list, 0).performClick();
        CountryChannelsActivity country = startOpened(CountryChannelsActivity.class);
        assertEquals("Search channels in United States...", ((SearchView) country.findViewById(R.id.search_view)).getQueryHint());
        // The country's channels keep their served order.
        assertEquals(asList("Valley Sports", "City News"),
                texts(country.findViewById(R.id.recycler_view_channels), R.id.text_view_name));
    }

    // Jobs 14 and 15: categories and countries that came back empty are fetched again on the next visit.
    @Test
    public void emptyCategoriesAndCountriesAreFetchedAgain() {
        // Every source is empty, so both pages end their first load with no rows.
        served.put("media-host.example/data/new_channels.json", json("{'channels': []}"));
        served.put("iptv-org.github.io/iptv/index.category.m3u", "#EXTM3U\n");
        served.put("iptv-org.github.io/iptv/index.country.m3u", "#EXTM3U\n");
        View categories = openLivePage(3);
        View countries = livePage((Activity) categories.getContext(), 4).getView();
        // Both pages must finish that empty load before the sources get data.
        ServedData.waitFor(() -> !refreshing(categories) && !refreshing(countries));

        served.put("iptv-org.github.io/iptv/index.category.m3u",
                "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Harbour News\nhttps://streams.example/harbour.m3u8\n");
        served.put("iptv-org.github.io/iptv/index.country.m3u",
                "#EXTM3U\n#EXTINF:-1 group-title=\"Germany\",TuneBox\nhttps://streams.example/tunebox.m3u8\n");
        // A second visit through a new MainActivity. Because the earlier result was empty, the
        // page fetches again rather than keeping nothing, and shows the new News group.
        View page = openLivePage(3);
        RecyclerView list = page.findViewById(R.id.recycler_view_categories);
        waitForRows(list, 1);
        assertEquals(asList("News"), texts(list, R.id.text_view_category_name));
        list = livePage((Activity) page.getContext(), 4).getView().findViewById(R.id.recycler_view_countries);
        waitForRows(list, 1);
        assertEquals(asList("Germany"), texts(list, R.id.text_view_category_name));
    }

    // Job 16: premium channels from the CDN list, search, a tap opens the stream sniffer.
    @Test
    public void premiumChannelsOpenTheSnifferAndSurviveAFailedRefresh() {
        // Two premium channels, both cdnlivetv player addresses.
        served.put("api.cdnlivetv.tv/api/v1/channels/index.json", json("{'channels': ["
                + "{'name': 'Premium Sports 1', 'url': 'https://api.cdnlivetv.tv/api/v1/channels/player/?name=ps1&code=es'},"
                + "{'name': 'Premium Cinema', 'url': 'https://api.cdnlivetv.tv/api/v1/channels/player/?name=pc&code=gb'}]}"));
        View page = openLivePage(2);
        RecyclerView list = page.findViewById(R.id.recycler_view_channels);
        waitForRows(list, 2);
        assertEquals(asList("Premium Sports 1", "Premium Cinema"), texts(list, R.id.text_view_name));
        search(page, "cinema");
        assertEquals(asList("Premium Cinema"), texts(list, R.id.text_view_name));
        row(list, 0).performClick();
        // The sniffer gets the address with its & written as &amp;, so the channel URL handed over
        // is HTML wrapped around the address.
        assertTrue(opened(StreamSnifferActivity.class).getUrl().contains("name=pc&amp;code=gb"));

        // A cut-off JSON answer makes the next refresh fail.
        served.put("api.cdnlivetv.tv/api/v1/channels/index.json", "{\"channels\": ");
        search(page, "");
        pull(page);
        // No dialog is answered on this page. The failed refresh just ends, and the earlier two
        // channels stay listed.
        ServedData.waitFor(() -> !refreshing(page));
        assertEquals(asList("Premium Sports 1", "Premium Cinema"), texts(list, R.id.text_view_name));
    }

    // Job 17: Favorites from the header icon, remove one, a tap opens the player.
    @Test
    public void favoritesShowTheStoredChannelsAndRemoveOne() {
        // Favourites are stored before MainActivity starts, so the Favorites page reads them from
        // storage on first show.
        FavoritesManager favorites = new FavoritesManager(RuntimeEnvironment.getApplication());
        favorites.addToFavorites(channel("Harbour News", "News"));
        favorites.addToFavorites(channel("Valley Sports", "Sports"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.favorites_icon).performClick();
        idle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("FAVORITES").getView();
        RecyclerView list = page.findViewById(R.id.recycler_view_favorites);
        assertEquals(asList("Harbour News", "Valley Sports"), texts(list, R.id.text_view_name));
        search(page, "nothing");
        // "nothing" matches no channel name, so the filtered list is empty.
        assertEquals(0, list.getAdapter().getItemCount());
        search(page, "");
        row(list, 1).performClick();
        assertEquals("Valley Sports", opened(VideoPlayerActivity.class).getName());

        // The heart on row 0 removes Harbour News, leaving one stored favourite.
        row(list, 0).findViewById(R.id.image_view_favorite).performClick();
        assertEquals(1, favorites.getFavorites().size());
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_live);
        idle();
        activity.findViewById(R.id.favorites_icon).performClick();
        assertEquals(asList("Valley Sports"), texts(list, R.id.text_view_name));
    }

    // Job 18: SearchResultsActivity filters the handed-over channels by the query.
    @Test
    public void searchResultsFilterTheHandedOverChannels() {
        // Newsroom Live has a null category and must still be matched by its name.
        TempDataManager.getInstance().setSearchData(asList(
                channel("Harbour News", "News"),
                channel("Valley Sports", "Sports"),
                channel("Newsroom Live", null)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
                new Intent(intent).putExtra("search_query", "news")).setup().get();
        RecyclerView list = results.findViewById(R.id.recycler_view_channels);
        assertEquals(asList("Harbour News", "Newsroom Live"), texts(list, R.id.text_view_name));
        ((SearchView) results.findViewById(R.id.search_view)).setQuery("SPORT", false);
        assertEquals(asList("Valley Sports"), texts(list, R.id.text_view_name));

        // Without a query every handed-over channel shows, also once the device is turned.
        ActivityController<SearchResultsActivity> all = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        assertEquals(3, all.get().<RecyclerView>findViewById(R.id.recycler_view_channels).getAdapter().getItemCount());
        all.recreate();
        assertEquals(3, all.get().<RecyclerView>findViewById(R.id.recycler_view_channels).getAdapter().getItemCount());
    }

    /**
     * Set by the adapter test before show() is first used. It stays null in every other test.
     */
    private AppCompatActivity host;

    /**
     * Each call replaces the host's content with a fresh vertical list for the given adapter, laid
     * out for one frame.
     */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        host.setContentView(list);
        idle();
        return list;
    }

    // Job 26: the channel rows no screen places bind their items and open their screens.
    @Test
    public void rowAdaptersBindTheirItemsAndOpenTheirScreens() {
        // A bare AppCompatActivity hosts every adapter in turn. Their taps start activities, which
        // started() reads from the application.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FavoritesManager favorites = new FavoritesManager(host);
        Channel news = channel("Harbour News", "News");
        Channel sports = channel("Valley Sports", "Sports");
        List<Channel> both = asList(news, sports);

        // A category with an empty channel list, next to one with both channels.
        RecyclerView list = show(new HorizontalCategoryAdapter(host,
                asList(new Category("Empty", new ArrayList<>()), new Category("News", both))));
        assertEquals(asList("Empty", "News"), texts(list, R.id.text_view_name));
        row(list, 0).performClick();
        // Tapping the empty category starts nothing, so started() returns null.
        assertNull(started());
        row(list, 1).performClick();
        opened(CategoryChannelsActivity.class);
        // The category name reaches CategoryChannelsActivity through TempDataManager, not through
        // the Intent.
        assertEquals("News", TempDataManager.getInstance().getTempCategoryName());

        list = show(new HorizontalCountryAdapter(host, asList(new Country("Germany", both), new Country("Spain", both))));
        assertEquals(asList("Germany", "Spain"), texts(list, R.id.text_view_name));
        row(list, 1).performClick();
        opened(CountryChannelsActivity.class);
        assertEquals("Spain", TempDataManager.getInstance().getTempCountryName());

        // This adapter's rows show the channels' categories, News and Sports.
        list = show(new HorizontalChannelAdapter(host, both, true));
        assertEquals(asList("News", "Sports"), texts(list, R.id.text_view_category));
        // Valley Sports is not yet a favourite, so its heart adds it.
        row(list, 1).findViewById(R.id.image_view_favorite).performClick();
        assertEquals("Valley Sports", favorites.getFavorites().get(0).getName());
        row(list, 0).performClick();
        assertEquals("Harbour News", opened(VideoPlayerActivity.class).getName());

        list = show(new HorizontalRecentChannelsAdapter(host, both));
        assertEquals(asList("Harbour News", "Valley Sports"), texts(list, R.id.text_view_name));
        // Valley Sports is already a favourite from the step above, so the same heart here removes
        // it and leaves none.
        row(list, 1).findViewById(R.id.image_view_favorite).performClick();
        assertEquals(0, favorites.getFavorites().size());
        row(list, 1).performClick();
        assertEquals("Valley Sports", opened(VideoPlayerActivity.class).getName());

        // Both channels are stored so that the favourites adapter starts with two rows.
        favorites.addToFavorites(news);
        favorites.addToFavorites(sports);
        list = show(new HorizontalFavoritesAdapter(host, favorites.getFavorites()));
        // Removing row 0 drops Harbour News both from the shown list and from storage.
        row(list, 0).findViewById(R.id.image_view_favorite).performClick();
        assertEquals(asList("Valley Sports"), texts(list, R.id.text_view_name));
        assertEquals(1, favorites.getFavorites().size());
        row(list, 0).performClick();
        assertEquals("Valley Sports", opened(VideoPlayerActivity.class).getName());

        list = show(new TrendingCarouselAdapter(host, both));
        List<String> shown = new ArrayList<>();
        // With two channels, the carousel still binds position 2 and shows Harbour News there, so
        // positions wrap round. Each position is scrolled to first so its holder gets laid out.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(i);
            shown.add(((TextView) row(list, i).findViewById(R.id.text_view_name)).getText().toString());
        }
        assertEquals(asList("Harbour News", "Valley Sports", "Harbour News"), shown);
        row(list, 2).performClick();
        assertEquals("Harbour News", opened(VideoPlayerActivity.class).getName());

        list = show(new CategoryAdapter(host, asList(new Category("News", both))));
        assertEquals(asList("2 channels"), texts(list, R.id.text_view_channel_count));
        // Each category row holds its own nested list of the category's channels, which is read
        // and tapped like the outer list.
        RecyclerView grid = row(list, 0).findViewById(R.id.recycler_view_channels_in_category);
        assertEquals(asList("Harbour News", "Valley Sports"), texts(grid, R.id.text_view_name));
        row(grid, 1).performClick();
        assertEquals("Valley Sports", opened(VideoPlayerActivity.class).getName());
    }
}
