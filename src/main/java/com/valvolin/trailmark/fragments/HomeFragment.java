/*
 * Builds a home screen from TMDBApiClient results: a billboard that cycles through up to five
 * trending movies, a trending spotlight row switchable between movies and TV, and twelve titled
 * rows. loadAllData starts all the fetches, both from onCreateView and from pull-to-refresh. Every
 * callback moves its work onto the UI thread and is dropped when the fragment has no activity. The
 * twelve row callbacks share one counter, and the refresh spinner is stopped only when all twelve
 * have answered, with data or with an error. Billboard rotation is a self-reposting Runnable on
 * heroHandler, removed on pause and hide and posted again on resume and show.
 */
package com.valvolin.trailmark.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.MediaDetailActivity;
import com.valvolin.trailmark.activities.MediaSearchActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.adapters.MediaRowAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.HomeRow;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.TMDBApiClient;
import com.valvolin.trailmark.utils.VidrockHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Home tab with hero billboard, movie/TV toggle, and multiple rows
 */
public class HomeFragment extends Fragment {

    // UI Components
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout layoutHero;
    private ImageView imageViewHeroBackdrop;
    private TextView textViewHeroTitle;
    private TextView textViewHeroRating;
    private TextView textViewHeroYear;
    private TextView textViewHeroOverview;
    private Button buttonHeroPlay;
    private Button buttonHeroInfo;

    // Hero auto-scrolling
    private List<MediaItem> heroItems = new ArrayList<>();
    /**
     * Index into heroItems of the billboard item now on screen; it is reset to 0 whenever a new
     * hero list arrives.
     */
    private int currentHeroIndex = 0;
    /**
     * Schedules every billboard step; each start and stop goes through removeCallbacks and
     * postDelayed on this one handler, always with heroRunnable.
     */
    private Handler heroHandler = new Handler();
    /**
     * Null until the first non-empty hero list arrives; startHeroRotationIfNeeded relies on this
     * to skip lifecycle restarts before any data exists.
     */
    private Runnable heroRunnable;

    // Movie/TV Toggle
    private Button buttonTrendingMovies;
    private Button buttonTrendingTV;

    // Trending Spotlight
    private RecyclerView recyclerViewSpotlight;
    private MediaCardAdapter spotlightAdapter;
    private List<MediaItem> spotlightItems = new ArrayList<>();
    /**
     * Read by loadSpotlightData when it sends a request and again in its callbacks, so a result
     * for a type the user has since switched away from is thrown away.
     */
    private String selectedSpotlightType = "movie"; // "movie" or "tv"

    // Home Rows
    private RecyclerView recyclerViewHomeRows;
    private MediaRowAdapter homeRowsAdapter;
    /**
     * After loadHomeRows runs this holds twelve entries, one slot per request, so callbacks can
     * replace rows by index.
     */
    private List<HomeRow> homeRows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // initializeViews must run first, because the setup methods attach listeners to the views
        // it looks up, and loadAllData's callbacks notify the adapters it creates.
        initializeViews(view);
        setupSearchBar(view);
        setupSpotlightToggle();
        setupSwipeRefresh();

        // Load all data
        loadAllData();

        return view;
    }

    private void initializeViews(View view) {
        // Main containers
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Hero Billboard
        layoutHero = view.findViewById(R.id.layout_hero);
        imageViewHeroBackdrop = view.findViewById(R.id.image_view_hero_backdrop);
        textViewHeroTitle = view.findViewById(R.id.text_view_hero_title);
        textViewHeroRating = view.findViewById(R.id.text_view_hero_rating);
        textViewHeroYear = view.findViewById(R.id.text_view_hero_year);
        textViewHeroOverview = view.findViewById(R.id.text_view_hero_overview);
        buttonHeroPlay = view.findViewById(R.id.button_hero_play);
        buttonHeroInfo = view.findViewById(R.id.button_hero_info);

        // Movie/TV Toggle Buttons
        buttonTrendingMovies = view.findViewById(R.id.button_trending_movies);
        buttonTrendingTV = view.findViewById(R.id.button_trending_tv);

        // Trending Spotlight
        recyclerViewSpotlight = view.findViewById(R.id.recycler_view_spotlight);
        recyclerViewSpotlight.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        spotlightAdapter = new MediaCardAdapter(getContext(), spotlightItems);
        recyclerViewSpotlight.setAdapter(spotlightAdapter);

        // Home Rows
        recyclerViewHomeRows = view.findViewById(R.id.recycler_view_home_rows);
        recyclerViewHomeRows.setLayoutManager(new LinearLayoutManager(getContext()));
        homeRowsAdapter = new MediaRowAdapter(getContext(), homeRows);
        recyclerViewHomeRows.setAdapter(homeRowsAdapter);
    }

    private void setupSearchBar(View view) {
        View searchContainer = view.findViewById(R.id.search_bar_container);
        // The search bar is looked up with a null check, so a layout without it simply offers no
        // search entry point.
        if (searchContainer != null) {
            searchContainer.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), MediaSearchActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupSpotlightToggle() {
        // Each tap restyles both buttons and fetches again, even when the type already selected is
        // tapped.
        buttonTrendingMovies.setOnClickListener(v -> {
            selectedSpotlightType = "movie";
            updateSpotlightTabStyles();
            loadSpotlightData();
        });

        buttonTrendingTV.setOnClickListener(v -> {
            selectedSpotlightType = "tv";
            updateSpotlightTabStyles();
            loadSpotlightData();
        });
    }

    private void updateSpotlightTabStyles() {
        Context context = getContext();
        if (context == null) return;

        // Any type other than "movie" gives the TV button the selected look. The selected button
        // gets the red tint and white text; the other gets a transparent background and the
        // secondary text color.
        if ("movie".equals(selectedSpotlightType)) {
            buttonTrendingMovies.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.netflix_red)));
            buttonTrendingMovies.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            buttonTrendingTV.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.TRANSPARENT));
            buttonTrendingTV.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        } else {
            buttonTrendingTV.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.netflix_red)));
            buttonTrendingTV.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            buttonTrendingMovies.setBackgroundTintList(ColorStateList.valueOf(android.graphics.Color.TRANSPARENT));
            buttonTrendingMovies.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        }
    }

    private void setupSwipeRefresh() {
        // Pull-to-refresh reruns the whole load: the billboard, the spotlight for the current
        // type, and all twelve rows.
        swipeRefreshLayout.setOnRefreshListener(this::loadAllData);
    }

    private void loadAllData() {
        // The spinner turned on here is turned off only by the row callbacks; hero and spotlight
        // results do not affect it.
        swipeRefreshLayout.setRefreshing(true);

        // Stop hero rotation while loading
        heroHandler.removeCallbacks(heroRunnable);

        // Load hero items (top 5 trending movies)
        TMDBApiClient.getInstance().fetchTrending("movie", new TMDBApiClient.TMDBCallback() {
            @Override
            public void onSuccess(List<MediaItem> items) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        heroItems.clear();
                        // Take top 5 items for hero rotation
                        if (items.size() > 5) {
                            // subList(0, 5) takes indices 0 to 4, so 20 trending items give the
                            // billboard the first 5, while 3 items give it all 3. addAll copies
                            // the elements, so heroItems no longer depends on the callback's list
                            // afterwards.
                            heroItems.addAll(items.subList(0, 5));
                        } else {
                            heroItems.addAll(items);
                        }
                        setupHeroRotation();
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                        Toast.makeText(getContext(), "Error: " + error, Toast.LENGTH_SHORT).show());
                }
            }
        });

        // Load spotlight data
        loadSpotlightData();

        // Load all home rows (12 rows)
        loadHomeRows();
    }

    private void setupHeroRotation() {
        // With no items nothing is displayed and no runnable is created, so no rotation starts.
        if (heroItems.isEmpty()) return;

        currentHeroIndex = 0;
        displayHeroItem(heroItems.get(currentHeroIndex));

        // Setup auto-rotation every 6 seconds. A step still pending from an earlier chain is
        // removed first, so only one chain runs.
        heroHandler.removeCallbacks(heroRunnable);
        heroRunnable = new Runnable() {
            @Override
            public void run() {
                if (!heroItems.isEmpty()) {
                    // The index wraps around: with five items it runs 0, 1, 2, 3, 4, 0, and with
                    // one item the same item is redrawn every six seconds.
                    currentHeroIndex = (currentHeroIndex + 1) % heroItems.size();
                    displayHeroItem(heroItems.get(currentHeroIndex));
                    // The runnable posts itself again only after it has run, so removing the
                    // pending post from heroHandler is enough to stop the whole chain.
                    heroHandler.postDelayed(this, 6000); // Rotate every 6 seconds
                }
            }
        };

        // The first step is delayed because item 0 is already shown above. While the fragment is
        // paused or hidden, onResume or onHiddenChanged starts it instead.
        if (isResumed() && !isHidden()) {
            heroHandler.postDelayed(heroRunnable, 6000);
        }
    }

    private void displayHeroItem(MediaItem item) {
        Context context = getContext();
        if (context == null) return;

        textViewHeroTitle.setText(item.getTitle());
        // The rating is rounded to one decimal, so 7.46 becomes "⭐ 7.5". String.format uses the
        // default locale, so the decimal separator can be a comma.
        textViewHeroRating.setText(String.format("⭐ %.1f", item.getVoteAverage()));
        textViewHeroYear.setText(item.getYear());
        textViewHeroOverview.setText(item.getOverview());

        // Load backdrop image with high quality for hero
        String backdropUrl = item.getBackdropUrl("original");
        // When the item has no backdrop URL, Glide is not called and the image view keeps whatever
        // image it already holds.
        if (backdropUrl != null && !backdropUrl.isEmpty()) {
            Glide.with(this)
                .load(backdropUrl)
                .placeholder(R.drawable.channel_placeholder_gradient)
                .error(R.drawable.channel_placeholder_gradient)
                .into(imageViewHeroBackdrop);
        }

        // Play button
        buttonHeroPlay.setOnClickListener(v -> {
            // Play always builds a movie URL from the item id. The Channel's url field then
            // carries generated embed HTML rather than a plain stream address.
            String iframeSrc = VidrockHelper.buildMovieUrl(item.getId());
            String embedHtml = VidrockHelper.buildEmbedHtml(iframeSrc);
            Channel channel = new Channel();
            channel.setName(item.getTitle());
            channel.setUrl(embedHtml);
            channel.setCategory("Movie");

            Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            // The cast selects the Parcelable overload of putExtra for the channel.
            intent.putExtra("channel", (Parcelable) channel);
            startActivity(intent);
        });

        // Info button
        buttonHeroInfo.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MediaDetailActivity.class);
            // The whole item is passed, and its type and id are also passed as separate extras.
            intent.putExtra("media_item", item);
            intent.putExtra("media_type", item.getMediaType());
            intent.putExtra("media_id", item.getId());
            startActivity(intent);
        });
    }

    private void loadSpotlightData() {
        // Each toggle tap starts a new fetch. A result replaces the whole spotlight list, capped
        // at ten items, unless the other type has been selected since. A failure empties a list
        // of the other type.
        String type = selectedSpotlightType;
        // The fetch uses the same value as the captured type, since the two are equal at this
        // point.
        TMDBApiClient.getInstance().fetchTrending(selectedSpotlightType, new TMDBApiClient.TMDBCallback() {
            @Override
            public void onSuccess(List<MediaItem> items) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // For example, tap TV and then Movies quickly: if the TV result arrives
                        // last, type is "tv" while selectedSpotlightType is "movie", so that
                        // result is discarded.
                        if (!type.equals(selectedSpotlightType)) return;
                        spotlightItems.clear();
                        // Take top 10 for spotlight
                        if (items.size() > 10) {
                            spotlightItems.addAll(items.subList(0, 10));
                        } else {
                            spotlightItems.addAll(items);
                        }
                        spotlightAdapter.notifyDataSetChanged();
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (!type.equals(selectedSpotlightType)) return;
                        Toast.makeText(getContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
                        // Only a list whose first item has the other media type is cleared. A list
                        // already holding the requested type from an earlier success stays as it
                        // is.
                        if (!spotlightItems.isEmpty() && !type.equals(spotlightItems.get(0).getMediaType())) {
                            spotlightItems.clear();
                            spotlightAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private void loadHomeRows() {
        // Clearing and notifying first makes the adapter drop the previous rows before the slots
        // are rebuilt.
        homeRows.clear();
        homeRowsAdapter.notifyDataSetChanged();

        // Track how many requests have completed
        final int[] completedRequests = {0};
        // This must equal the number of wrappers issued below: a smaller value stops the spinner
        // early, and a larger one leaves it spinning.
        final int totalRequests = 12;

        // Initialize rows with empty data (will be populated as requests complete)
        for (int i = 0; i < totalRequests; i++) {
            // The placeholders give each index a slot, so homeRows.set in the callbacks stays in
            // range. A row whose request fails keeps this empty title and empty list.
            homeRows.add(new HomeRow(2, "", new ArrayList<>()));
        }

        // Request 1: Trending All
        TMDBCallbackWrapper wrapper1 = new TMDBCallbackWrapper(0, "Trending Now", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchTrending("all", wrapper1);

        // Request 2: Popular Movies
        TMDBCallbackWrapper wrapper2 = new TMDBCallbackWrapper(1, "Popular Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchPopularMovies(wrapper2);

        // Request 3: Popular TV Shows
        TMDBCallbackWrapper wrapper3 = new TMDBCallbackWrapper(2, "Popular TV Shows", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchPopularTVShows(wrapper3);

        // Request 4: Top Rated Movies
        TMDBCallbackWrapper wrapper4 = new TMDBCallbackWrapper(3, "Top Rated Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchTopRatedMovies(wrapper4);

        // Request 5: Top Rated TV Shows
        TMDBCallbackWrapper wrapper5 = new TMDBCallbackWrapper(4, "Top Rated TV Shows", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchTopRatedTVShows(wrapper5);

        // Request 6: New Releases
        TMDBCallbackWrapper wrapper6 = new TMDBCallbackWrapper(5, "New Releases", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchNewReleases(wrapper6);

        // Request 7: Currently Airing
        TMDBCallbackWrapper wrapper7 = new TMDBCallbackWrapper(6, "Currently Airing", completedRequests, totalRequests);
        TMDBApiClient.getInstance().fetchCurrentlyAiring(wrapper7);

        // Request 8: Action Movies
        TMDBCallbackWrapper wrapper8 = new TMDBCallbackWrapper(7, "Action Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().discoverMoviesByGenre(28, wrapper8);

        // Request 9: Horror Movies
        TMDBCallbackWrapper wrapper9 = new TMDBCallbackWrapper(8, "Horror Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().discoverMoviesByGenre(27, wrapper9);

        // Request 10: Comedy Movies
        TMDBCallbackWrapper wrapper10 = new TMDBCallbackWrapper(9, "Comedy Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().discoverMoviesByGenre(35, wrapper10);

        // Request 11: Sci-Fi Movies
        TMDBCallbackWrapper wrapper11 = new TMDBCallbackWrapper(10, "Sci-Fi Movies", completedRequests, totalRequests);
        TMDBApiClient.getInstance().discoverMoviesByGenre(878, wrapper11);

        // Request 12: Documentaries
        TMDBCallbackWrapper wrapper12 = new TMDBCallbackWrapper(11, "Documentaries", completedRequests, totalRequests);
        TMDBApiClient.getInstance().discoverMoviesByGenre(99, wrapper12);
    }

    // Helper class to wrap TMDBCallback and track completion
    private class TMDBCallbackWrapper implements TMDBApiClient.TMDBCallback {
        /**
         * Slot in homeRows, from 0 to 11, owned by this request; its result lands in that slot and
         * nowhere else.
         */
        private int rowIndex;
        private String rowTitle;
        private int[] completedRequests;
        private int totalRequests;

        public TMDBCallbackWrapper(int rowIndex, String rowTitle, int[] completedRequests, int totalRequests) {
            this.rowIndex = rowIndex;
            this.rowTitle = rowTitle;
            this.completedRequests = completedRequests;
            this.totalRequests = totalRequests;
        }

        @Override
        public void onSuccess(List<MediaItem> items) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Update this specific row
                    homeRows.set(rowIndex, new HomeRow(2, rowTitle, items));
                    homeRowsAdapter.notifyItemChanged(rowIndex);

                    // Track completion
                    completedRequests[0]++;
                    if (completedRequests[0] >= totalRequests) {
                        // All requests completed, stop loading spinner
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }

        @Override
        public void onError(String error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Track completion even on error
                    completedRequests[0]++;
                    if (completedRequests[0] >= totalRequests) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start hero rotation if data is loaded
        if (!isHidden()) {
            startHeroRotationIfNeeded();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop hero rotation
        heroHandler.removeCallbacks(heroRunnable);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            heroHandler.removeCallbacks(heroRunnable);
        } else {
            startHeroRotationIfNeeded();
        }
    }

    private void startHeroRotationIfNeeded() {
        // heroRunnable stays null until setupHeroRotation has run with items, so a resume or
        // unhide before the first result starts nothing; that later run posts its own first step.
        if (heroItems != null && !heroItems.isEmpty() && heroRunnable != null) {
            // Removing before posting keeps a single chain, even when resume and unhide both fire
            // or a step is already pending.
            heroHandler.removeCallbacks(heroRunnable);
            // The first step waits a full six seconds, so the item already on screen stays for one
            // whole period after returning.
            heroHandler.postDelayed(heroRunnable, 6000);
        }
    }
}
