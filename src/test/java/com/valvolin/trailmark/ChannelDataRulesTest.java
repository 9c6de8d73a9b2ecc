/*
 * Robolectric tests that pin the data rules of the live-TV loaders: the M3U and embeds parsers,
 * the CDN channel and event feeds, the channel cache's expiry, the shared category and country
 * loader, favourites and the temporary data holder. Each loader test puts canned bodies into the
 * ServedData rule, starts the loader with a Result as its callback, and blocks in Result.await
 * until the callback fires, then compares a flat string form of the items. Many tests call the
 * same loader again with another served body and the force flag, to show when the cache answers
 * instead of the network. SharedDataManager, TempDataManager and LiveStreamsManager are reached
 * through getInstance, so their state carries across calls within a test.
 */
package com.valvolin.trailmark;

import static com.valvolin.trailmark.LiveTvTest.json;
import static com.valvolin.trailmark.LiveTvTest.openLivePage;
import static com.valvolin.trailmark.LiveTvTest.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.activities.LiveCategoryChannelsActivity;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.ChannelCacheManager;
import com.valvolin.trailmark.utils.EmbedsParser;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.LiveStreamsManager;
import com.valvolin.trailmark.utils.M3UParser;
import com.valvolin.trailmark.utils.SharedDataManager;
import com.valvolin.trailmark.utils.TempDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A tall screen of 400 by 1600 dp; the last test reads the names of all six event rows, and a
 * RecyclerView only holds views for rows that fit on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ChannelDataRulesTest {

    /**
     * The tail of the iframe markup wrapped around a bare embed or CDN link; each expected string
     * is the escaped src value followed by this suffix.
     */
    private static final String IFRAME_END = "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
    /**
     * ServedData keys are host and path without the scheme, so this is the key the events feed is
     * fetched from.
     */
    private static final String EVENTS = "api.cdnlivetv.tv/api/v1/events/sports/index.json";
    /**
     * One day in milliseconds, 86,400,000, used to back-date the cache stamp by 3 and by 5 days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public final ServedData served = new ServedData();

    /**
     * All loaders share this application context, so caches they keep in SharedPreferences are
     * seen by the later calls of the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Waits for a loader's answer. */
    static class Result implements M3UParser.ParseCallback, EmbedsParser.ParseCallback, SharedDataManager.DataLoadCallback,
            LiveStreamsManager.LiveStreamsCallback {
        /**
         * Stays null after onError, which is how await reports a failure; volatile so a callback
         * made on a loader thread is seen by the polling test thread.
         */
        volatile List<?> items;
        volatile boolean done;

        @Override
        public void onSuccess(List<Channel> channels) {
            // Channel lists from the parsers and the event feed land here.
            items = channels;
            done = true;
        }

        @Override
        public void onCategoriesLoaded(List<Category> categories) {
            items = categories;
            done = true;
        }

        @Override
        public void onCountriesLoaded(List<Country> countries) {
            items = countries;
            done = true;
        }

        @Override
        public void onError(String message) {
            // Sets done but leaves items null, so await returns null; the message is ignored.
            done = true;
        }

        /**
         * Polls until any callback has fired, then flattens channels to name|category|url|icon and
         * categories or countries to their name; string joining prints a missing field as null,
         * e.g. "Plain Channel|null|...|null".
         */
        List<String> await() {
            ServedData.waitFor(() -> done);
            if (items == null) {
                return null;
            }
            List<String> seen = new ArrayList<>();
            for (Object item : items) {
                Channel c = item instanceof Channel ? (Channel) item : null;
                seen.add(c != null ? c.getName() + "|" + c.getCategory() + "|" + c.getUrl() + "|" + c.getIcon()
                        : item instanceof Category ? ((Category) item).getName() : ((Country) item).getName());
            }
            return seen;
        }
    }

    /**
     * Always caches under the category_channels key; force true skips a valid cache and goes to
     * the network.
     */
    private List<String> m3u(M3UParser parser, String url, boolean force) {
        Result result = new Result();
        parser.parseM3UFromUrl(url, "category_channels", force, result);
        return result.await();
    }

    @Test
    public void m3uEntriesNeedALinkLineAndStayCachedUntilARefresh() {
        String url = "https://iptv-org.github.io/iptv/index.category.m3u";
        // Harbour News keeps its logo and group, and its name is everything after the first comma,
        // inner comma included; No Link is dropped because a blank line follows it; Plain Channel
        // has no group, so its category is null, and its link loses the spaces; the last entry has
        // no link line and is dropped.
        served.put("iptv-org.github.io/iptv/index.category.m3u", "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"h\" tvg-logo=\"https://streams.example/h.png\" group-title=\"News\",Harbour News, Evening\n"
                + "https://streams.example/harbour.m3u8\n"
                + "#EXTINF:-1 group-title=\"Kids\",No Link\n\n"
                + "#EXTINF:-1,Plain Channel\n  https://streams.example/plain.m3u8  \n"
                + "#EXTINF:-1 group-title=\"Music\",Last Without Link\n");
        M3UParser parser = new M3UParser(context);
        List<String> first = asList(
                "Harbour News, Evening|News|https://streams.example/harbour.m3u8|https://streams.example/h.png",
                "Plain Channel|null|https://streams.example/plain.m3u8|null");
        assertEquals(first, m3u(parser, url, false));

        served.put("iptv-org.github.io/iptv/index.category.m3u", "#EXTM3U\n#EXTINF:-1,New\nhttps://streams.example/new.m3u8\n");
        // The served body has changed, yet a non-forced load still answers the cached first list.
        assertEquals(first, m3u(parser, url, false));
        assertEquals(asList("New|null|https://streams.example/new.m3u8|null"), m3u(parser, url, true));
        // A forced load of a URL that is not served fails with no fallback, so the result is null.
        assertNull(m3u(parser, "https://iptv-org.github.io/iptv/missing.m3u", true));
    }

    /**
     * The cache key may be null, as the last call of the next test shows.
     */
    private List<String> embeds(String url, String key, boolean force) {
        Result result = new Result();
        new EmbedsParser(context).parseEmbedsFromUrl(url, key, force, result);
        return result.await();
    }

    @Test
    public void embedsSkipHiddenWrapEmbedLinksAndKeepTheLastNonEmptyCache() {
        String url = "https://channels.example/data/embeds.json";
        // Arena One's embed_url wins over its url and is wrapped in an iframe with & and quotes
        // escaped; Framed's embed is already an iframe and is kept; the url-only entry is named
        // Unknown Embed and its link is not wrapped; the entry with visible false is dropped. A
        // missing category becomes Uncategorized and a missing logo an empty string, not null.
        served.put("channels.example/data/embeds.json", json("{'channels': [{'name': 'Arena One', 'category': 'Sports', "
                + "'logo': 'https://streams.example/a.png', 'url': 'https://streams.example/a.m3u8', "
                + "'embed_url': 'https://site.example/embed?a=1&b=\\'2\\''},"
                + "{'name': 'Framed', 'embed_url': '<iframe src=\\'https://site.example/f\\'></iframe>'},"
                + "{'url': 'https://streams.example/plain.m3u8'},"
                + "{'name': 'Retired', 'url': 'https://streams.example/r.m3u8', 'visible': false}]}"));
        List<String> parsed = asList(
                "Arena One|Sports|<iframe src=\"https://site.example/embed?a=1&amp;b=&quot;2&quot;" + IFRAME_END
                        + "|https://streams.example/a.png",
                "Framed|Uncategorized|<iframe src=\"https://site.example/f\"></iframe>|",
                "Unknown Embed|Uncategorized|https://streams.example/plain.m3u8|");
        assertEquals(parsed, embeds(url, "embeds_channels", false));

        // An empty answer is shown but not cached; a valid cache answers without the network.
        served.put("channels.example/data/embeds.json", json("{'channels': []}"));
        // The forced empty answer yields an empty list rather than an error.
        assertEquals(0, embeds(url, "embeds_channels", true).size());
        served.put("channels.example/data/embeds.json", "{");
        // The body is now broken, yet the non-forced load returns the first list, so the empty
        // answer did not overwrite the cache.
        assertEquals(parsed, embeds(url, "embeds_channels", false));
        // Forcing the broken body is an error, and the cache does not answer for it.
        assertNull(embeds(url, "embeds_channels", true));
        assertNull(embeds("https://channels.example/data/missing.json", null, false));
    }

    @Test
    public void cdnChannelsArePremiumIframesWithRewrittenIcons() {
        // A player link becomes an escaped iframe, every channel gets the Premium category, and an
        // image on the CDN's own host is moved to the API host with .webp turned into .png, while
        // another host's .webp.jpg image is left as it is.
        served.put("api.cdnlivetv.tv/api/v1/channels/index.json", json("{'channels': [{'name': 'Premium Sports 1', "
                + "'url': 'https://api.cdnlivetv.tv/api/v1/channels/player/?name=ps1&code=es', "
                + "'image': 'https://cdnlivetv.tv/api/v1/channels/images/ps1.webp'},"
                + "{'name': 'Other', 'image': 'https://img.example/other.webp.jpg'}]}"));
        Result result = new Result();
        new EmbedsParser(context).parseCdnChannelsFromUrl("https://api.cdnlivetv.tv/api/v1/channels/?user=cdnlivetv", result);
        assertEquals(asList(
                "Premium Sports 1|Premium|<iframe src=\"https://api.cdnlivetv.tv/api/v1/channels/player/?name=ps1&amp;code=es"
                        + IFRAME_END + "|https://api.cdnlivetv.tv/api/v1/channels/images/ps1.png",
                "Other|Premium|null|https://img.example/other.webp.jpg"), result.await());
        // The second channel, which has no link, is still flagged as a live stream.
        assertTrue(((Channel) result.items.get(1)).isLiveStream());
    }

    /**
     * Countries come from the shared singleton; force true makes it try the network first.
     */
    private List<String> countries(boolean force) {
        Result result = new Result();
        SharedDataManager.getInstance(context).loadCountries(result, force);
        return result.await();
    }

    @Test
    public void cacheExpiresAfterFourDaysButStaysTheOfflineCopy() {
        ChannelCacheManager cache = new ChannelCacheManager(context);
        assertFalse(cache.isCacheValid("country_channels"));
        cache.cacheChannels("country_channels", asList(LiveTvTest.channel("Valley Sports", "United States")));
        assertTrue(cache.isCacheValid("country_channels"));
        // The stamp lives in channel_cache_prefs under last_update_ plus the cache key; rewriting
        // it ages the cache without waiting.
        SharedPreferences.Editor saved = context.getSharedPreferences("channel_cache_prefs", Context.MODE_PRIVATE).edit();
        // commit rather than apply, so the stamp is written before isCacheValid reads it.
        saved.putLong("last_update_country_channels", System.currentTimeMillis() - 3 * DAY).commit();
        assertTrue(cache.isCacheValid("country_channels"));
        saved.putLong("last_update_country_channels", System.currentTimeMillis() - 5 * DAY).commit();
        assertFalse(cache.isCacheValid("country_channels"));

        // A refresh that fails (no list served) falls back to the stored copy; without one it is an error,
        // for the categories too.
        assertEquals(asList("United States"), countries(true));
        cache.clearCache("country_channels");
        // clearCache removes the offline copy as well as the stamp, so nothing is left to fall
        // back on.
        assertNull(cache.getCachedChannelsOffline("country_channels"));
        assertNull(countries(true));
        assertNull(categories().await());
    }

    /**
     * Returns without awaiting, so a test can start a load and start another while it is still
     * running.
     */
    private Result categories() {
        Result result = new Result();
        SharedDataManager.getInstance(context).loadCategories(result, false);
        return result;
    }

    // A second load while the first still waits for the premium list answers with the whole list.
    @Test
    public void aCategoryLoadDuringAnotherGetsThePremiumCategoriesSorted() throws InterruptedException {
        // Only the premium list is served; the regular categories must come from the cache filled
        // below.
        served.put("media-host.example/data/new_channels.json", json("{'channels': [{'name': 'Premium Cinema', "
                + "'category': 'Premium Movies', 'url': 'https://streams.example/pc.m3u8'}]}"));
        // The cached order is Sports then News, so the expected alphabetical order proves a sort.
        new ChannelCacheManager(context).cacheChannels("category_channels",
                asList(LiveTvTest.channel("Valley Sports", "Sports"), LiveTvTest.channel("Harbour News", "News")));
        categories();
        // The regular categories come from the stored copy at once, the premium ones over the network.
        while (SharedDataManager.getInstance(context).getCachedCategories().isEmpty()) {
            Thread.sleep(1);
        }
        // The second load answers the whole list: premium categories first, then the regular ones
        // in alphabetical order.
        assertEquals(asList("Premium Movies", "News", "Sports"), categories().await());
    }

    @Test
    public void favouritesMatchByNameAndLink() {
        FavoritesManager favorites = new FavoritesManager(context);
        String link = "https://streams.example/a.m3u8";
        // The second add has the same name and link but another icon and category, so it is a
        // duplicate; the third has another link and is kept, giving two.
        favorites.addToFavorites(new Channel("Harbour News", link, "", "News"));
        favorites.addToFavorites(new Channel("Harbour News", link, "https://x/i.png", "Other"));
        favorites.addToFavorites(new Channel("Harbour News", "https://streams.example/b.m3u8", "", "News"));
        assertEquals(2, favorites.getFavorites().size());
        // Toggling a channel that matches only by name and link removes the first favourite,
        // leaving the one with link b.
        favorites.toggleFavorite(new Channel("Harbour News", link, null, null));
        assertEquals(1, favorites.getFavorites().size());
        assertEquals("https://streams.example/b.m3u8", favorites.getFavorites().get(0).getUrl());
    }

    @Test
    public void tempDataPrefersSearchResultsAndCopiesOnlyCountries() {
        TempDataManager temp = TempDataManager.getInstance();
        Channel news = LiveTvTest.channel("Harbour News", "News");
        List<Channel> category = new ArrayList<>(asList(news));
        // The category list is kept by reference: the item added afterwards shows up, giving 2.
        temp.setCategoryData("News", category);
        category.add(news);
        assertEquals(2, temp.getTempChannels().size());
        List<Channel> country = new ArrayList<>(asList(news));
        // Country data is copied, so the later add is not seen, and setting it clears the category
        // name.
        temp.setCountryData("Spain", country);
        country.add(news);
        assertEquals(1, temp.getTempChannels().size());
        assertNull(temp.getTempCategoryName());

        // Search results take precedence: even an empty search list hides category data set after
        // it.
        temp.setSearchData(new ArrayList<>());
        temp.setCategoryData("News", category);
        assertEquals(0, temp.getTempChannels().size());
        temp.clearData();
        assertEquals(0, temp.getTempChannels().size());
    }

    /**
     * Returns the Result so callers can read the raw Channel items and their status fields.
     */
    private Result events(boolean force) {
        Result result = new Result();
        LiveStreamsManager.getInstance(context).fetchLiveStreams(force, result);
        result.await();
        return result;
    }

    // The CDN events: wrapper key, sport names, status codes, events with streams first, the minute's cache.
    @Test
    public void cdnEventsParseStatusesSortAndStayCachedForAMinute() {
        // Sports sit under a wrapper key beside a numeric total, which is not a sport; NBA becomes
        // the Nba category. The padded ft and canc become finished, HT becomes live, a missing
        // status becomes upcoming and a missing home team becomes Unknown. The event with streams
        // moves first, the others keep their order, and an event's link is its first stream's url.
        served.put(EVENTS, json("{'cdnlivetv.tv': {'total': 4, 'NBA': [{'homeTeam': 'A', 'awayTeam': 'B', 'status': ' ft '},"
                + "{'homeTeam': 'C', 'awayTeam': 'D', 'status': 'HT', 'channels': [{'url': 'https://streams.example/1.m3u8'},"
                + "{'channel_name': 'Two', 'url': 'https://streams.example/2.m3u8'}]},"
                + "{'awayTeam': 'F', 'status': 'canc'}, {'homeTeam': 'G', 'awayTeam': 'H'}]}}"));
        List<?> events = events(false).items;
        List<String> seen = new ArrayList<>();
        for (Object item : events) {
            Channel event = (Channel) item;
            seen.add(event.getName() + "|" + event.getStatus() + "|" + event.getCategory() + "|" + event.getUrl());
        }
        assertEquals(asList("C vs D|live|Nba|https://streams.example/1.m3u8", "A vs B|finished|Nba|null",
                "Unknown vs F|finished|Nba|null", "G vs H|upcoming|Nba|null"), seen);
        // A stream with no channel_name is named from its position, Stream 1.
        assertEquals("Stream 1", ((Channel) events.get(0)).getChannelOptions().get(0).getName());

        served.put(EVENTS, json("{'Tennis': [{'homeTeam': 'P', 'awayTeam': 'Q', 'status': 'NS'}]}"));
        // Within the minute a non-forced fetch still answers the four cached events.
        assertEquals(4, events(false).items.size());
        assertEquals("P vs Q", ((Channel) events(true).items.get(0)).getName());
        served.put(EVENTS, "{}");
        // An empty body on a forced fetch is an error, so items stay null.
        assertNull(events(true).items);
        // The failed empty answer did not replace the cache, so the Tennis event is still there.
        assertEquals("P vs Q", ((Channel) events(false).items.get(0)).getName());
    }

    // The event list's status order: case-insensitive, stable, unknown and missing statuses last.
    @Test
    public void eventListSortsLiveThenUpcomingThenFinished() {
        String[][] events = {{"a", "Finished"}, {"b", null}, {"c", "LIVE"}, {"d", "upcoming"}, {"e", "live"}, {"f", "postponed"}};
        List<Channel> channels = new ArrayList<>();
        for (String[] event : events) {
            Channel channel = LiveTvTest.channel(event[0], "Soccer");
            channel.setStatus(event[1]);
            channels.add(channel);
        }
        // The live-category screen reads its channels from TempDataManager, so they must be set
        // before it is built.
        TempDataManager.getInstance().setCategoryData("Soccer", channels);
        LiveCategoryChannelsActivity activity = Robolectric.buildActivity(LiveCategoryChannelsActivity.class).setup().get();
        // Matching is case-insensitive and stable: LIVE and live, then upcoming, then Finished,
        // then the null and the postponed status in their original order.
        assertEquals(asList("c", "e", "d", "a", "b", "f"),
                texts(activity.findViewById(R.id.recycler_view_live_streams), R.id.text_name));
    }
}
