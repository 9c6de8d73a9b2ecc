/*
 * Shows one movie or TV series and lets the user play it, download a movie, or add it to or remove
 * it from the watchlist. The launching intent gives a serialized item, an id and type, or both.
 * onCreate binds whatever the passed item already holds, then starts two independent requests. The
 * details request can build the item when only an id arrived, adds a genre badge and, for TV,
 * fills the season spinner. The recommendations request fills the horizontal list. Choosing a
 * season loads that season's episodes, and play and download clicks run their actions through
 * trackClick callbacks.
 */
package com.valvolin.trailmark.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.EpisodeAdapter;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.TMDBApiClient;
import com.valvolin.trailmark.utils.UnityAdsManager;
import com.valvolin.trailmark.utils.VidrockHelper;
import com.valvolin.trailmark.utils.WatchlistManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nothing is read back from savedInstanceState, so the intent extras alone decide what is shown,
 * and the requests start again each time onCreate runs.
 */
public class MediaDetailActivity extends AppCompatActivity {
    private ImageView imageViewBackdrop;
    private TextView textViewTitle;
    private TextView textViewYear;
    private TextView textViewRating;
    private TextView textViewTypeBadge;
    private TextView textViewDetailGenreBadge;
    private TextView textViewOverview;
    private Button buttonPlay;
    private Button buttonWatchlist;
    private Button buttonDownload;
    
    private LinearLayout layoutTvSeasons;
    private Spinner spinnerSeasons;
    private RecyclerView recyclerViewEpisodes;
    private RecyclerView recyclerViewRecommendations;

    private NestedScrollView nestedScrollView;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    private WatchlistManager watchlistManager;
    
    private MediaItem mediaItem;
    /**
     * Compared case-insensitively with "movie" and "tv" to decide the download button, the play
     * path and whether seasons load; it stays null when neither the extra nor the item supplies a
     * type.
     */
    private String mediaType;
    /**
     * Used for every request and for the play and download URLs; it is -1 when neither the extra
     * nor an item supplied an id.
     */
    private int mediaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);

        watchlistManager = new WatchlistManager(this);

        // getSerializableExtra returns null when the extra is absent, which is the id-only launch
        // case handled below.
        mediaItem = (MediaItem) getIntent().getSerializableExtra("media_item");
        mediaType = getIntent().getStringExtra("media_type");
        // -1 is the "no id" marker that the check below relies on. Without the separate extras
        // the item's own id and type are used.
        mediaId = getIntent().getIntExtra("media_id", mediaItem != null ? mediaItem.getId() : -1);
        if (mediaType == null && mediaItem != null) mediaType = mediaItem.getMediaType();

        // The screen closes only when both are missing; with an id but no item it stays open with
        // empty views until the details request builds the item.
        if (mediaItem == null && mediaId == -1) {
            Toast.makeText(this, "Error loading media details", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be looked up before the toolbar setup and binding, which read these fields.
        initializeViews();
        setupToolbar();
        
        // bindBasicDetails dereferences mediaItem, so for id-only launches it runs later from the
        // details callback instead.
        if (mediaItem != null) {
            bindBasicDetails();
        }

        // Fetch full TMDB details
        fetchFullDetails();

        // Fetch recommendations
        fetchRecommendations();
    }

    private void initializeViews() {
        imageViewBackdrop = findViewById(R.id.image_view_backdrop);
        textViewTitle = findViewById(R.id.text_view_title);
        textViewYear = findViewById(R.id.text_view_year);
        textViewRating = findViewById(R.id.text_view_rating);
        textViewTypeBadge = findViewById(R.id.text_view_type_badge);
        textViewDetailGenreBadge = findViewById(R.id.text_view_detail_genre_badge);
        textViewOverview = findViewById(R.id.text_view_overview);
        
        buttonPlay = findViewById(R.id.button_play);
        buttonWatchlist = findViewById(R.id.button_watchlist);
        buttonDownload = findViewById(R.id.button_download);
        
        layoutTvSeasons = findViewById(R.id.layout_tv_seasons);
        spinnerSeasons = findViewById(R.id.spinner_seasons);
        recyclerViewEpisodes = findViewById(R.id.recycler_view_episodes);
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(this));
        // The episode list sits inside the NestedScrollView, so its own nested scrolling is turned
        // off and the outer view scrolls the whole page.
        recyclerViewEpisodes.setNestedScrollingEnabled(false);
        
        recyclerViewRecommendations = findViewById(R.id.recycler_view_recommendations);
        recyclerViewRecommendations.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewRecommendations.setHasFixedSize(false);
        recyclerViewRecommendations.setNestedScrollingEnabled(false);

        nestedScrollView = findViewById(R.id.nested_scroll_view);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);

        // Called last because it needs nestedScrollView and collapsingToolbarLayout already
        // assigned.
        setupScrollBehavior();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The listener is never removed, so it re-checks on every layout pass, including after
     * episodes or recommendations change the content height.
     */
    private void setupScrollBehavior() {
        if (nestedScrollView == null || collapsingToolbarLayout == null) return;
        
        final View child = nestedScrollView.getChildAt(0);
        if (child == null) return;

        nestedScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int childHeight = child.getHeight();
                int scrollViewHeight = nestedScrollView.getHeight();
                
                // Before the first measure the height is 0, and deciding then would wrongly treat
                // all content as fitting.
                if (scrollViewHeight > 0) {
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
                    // With 1200 px of content in a 1600 px view the content fits, so the app bar
                    // is locked expanded. With 2400 px it is taller, so the collapse-on-scroll
                    // flags are restored.
                    if (childHeight <= scrollViewHeight) {
                        nestedScrollView.setNestedScrollingEnabled(false);
                        params.setScrollFlags(0); // Lock AppBar when the content fits
                    } else {
                        nestedScrollView.setNestedScrollingEnabled(true);
                        // Restore AppBar scroll flags
                        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | 
                                             AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
                                             AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
                    }
                    // Setting the params again applies the changed scroll flags.
                    collapsingToolbarLayout.setLayoutParams(params);
                }
            }
        });
    }

    private void bindBasicDetails() {
        textViewTitle.setText(mediaItem.getTitle());
        textViewYear.setText(mediaItem.getYear());
        // %.1f rounds one place, so 7.46 shows as "⭐ 7.5"; String.format uses the default locale,
        // so some locales show a comma.
        textViewRating.setText(String.format("⭐ %.1f", mediaItem.getVoteAverage()));
        // Any type other than "tv", ignoring case, is labelled Movie.
        textViewTypeBadge.setText(mediaItem.getMediaType().equalsIgnoreCase("tv") ? "TV Series" : "Movie");
        textViewOverview.setText(mediaItem.getOverview());
        
        String backdropUrl = mediaItem.getBackdropUrl("w780");
        // With no backdrop URL nothing is loaded and the image view keeps what the layout gave it.
        if (backdropUrl != null && !backdropUrl.isEmpty()) {
            Glide.with(this)
                .load(backdropUrl)
                .placeholder(R.drawable.channel_placeholder_gradient)
                .error(R.drawable.channel_placeholder_gradient)
                .into(imageViewBackdrop);
        }

        // Set once now and again after each toggle, because toggling does not refresh the label
        // itself.
        updateWatchlistButtonState();
        buttonWatchlist.setOnClickListener(v -> {
            // The whole item is toggled, while the label check looks it up by id alone.
            watchlistManager.toggleWatchlist(mediaItem);
            updateWatchlistButtonState();
        });

        // Whether to download is decided by the "media_type" extra, not by the item's own type
        // (which stands in only when the extra is absent).
        if ("movie".equalsIgnoreCase(mediaType)) {
            buttonDownload.setVisibility(View.VISIBLE);
            buttonDownload.setOnClickListener(v -> {
                // The download only starts from inside the callback passed to trackClick, so
                // trackClick decides when or whether it runs.
                UnityAdsManager.getInstance().trackClick(this, () -> {
                    String baseUrl = SettingsConfig.getCurrentSettings().downloadEndpoint;
                    if (baseUrl == null || baseUrl.isEmpty()) {
                        // When settings give no download endpoint, a fixed default base is used.
                        baseUrl = "https://vidvault.ru";
                    }
                    // One trailing slash is trimmed so that a base ending in "/" still yields a
                    // single slash before "movie/550" when mediaId is 550.
                    if (baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }
                    // Built from mediaId, not the item's id; the two differ only if the media_id
                    // extra disagrees with the passed item.
                    String downloadUrl = baseUrl + "/movie/" + mediaId;
                    Intent intent = new Intent(this, DownloadWebActivity.class);
                    intent.putExtra("url", downloadUrl);
                    startActivity(intent);
                });
            });
        } else {
            buttonDownload.setVisibility(View.GONE);
        }

        buttonPlay.setOnClickListener(v -> {
            UnityAdsManager.getInstance().trackClick(this, () -> {
                // Any type other than "movie", including a null type, is played as TV.
                if ("movie".equalsIgnoreCase(mediaType)) {
                    playMovie();
                } else {
                    // Default to Season 1, Episode 1 for TV shows
                    playTVEpisode(1, 1);
                }
            });
        });
    }

    private void updateWatchlistButtonState() {
        // The label reflects membership by id, so it is "✓ In List" or "+ My List".
        if (watchlistManager.isInWatchlist(mediaItem.getId())) {
            buttonWatchlist.setText("✓ In List");
        } else {
            buttonWatchlist.setText("+ My List");
        }
    }

    private void fetchFullDetails() {
        // The callback may arrive off the main thread, so all view work below is posted with
        // runOnUiThread.
        TMDBApiClient.getInstance().fetchDetails(mediaType, mediaId, new TMDBApiClient.TMDBDetailsCallback() {
            @Override
            public void onSuccess(JSONObject details) {
                runOnUiThread(() -> {
                    try {
                        // No item was passed in, so build it from the fetched details
                        if (mediaItem == null) {
                            mediaItem = new MediaItem();
                            mediaItem.setId(details.optInt("id"));
                            // The null fallback keeps absent fields null instead of an empty
                            // string. Movies carry "title" and series carry "name", so usually
                            // only one is set.
                            mediaItem.setTitle(details.optString("title", null));
                            mediaItem.setName(details.optString("name", null));
                            // No fallback is given here, so a missing overview becomes the empty
                            // string.
                            mediaItem.setOverview(details.optString("overview"));
                            mediaItem.setPosterPath(details.optString("poster_path", null));
                            mediaItem.setBackdropPath(details.optString("backdrop_path", null));
                            // The type comes from the intent, since this branch runs only when no
                            // item was passed.
                            mediaItem.setMediaType(mediaType);
                            mediaItem.setVoteAverage(details.optDouble("vote_average", 0));
                            mediaItem.setReleaseDate(details.optString("release_date", null));
                            mediaItem.setFirstAirDate(details.optString("first_air_date", null));
                            // This runs at most once, because mediaItem is non-null from here on.
                            bindBasicDetails();
                        }

                        // Genre badge, then TV seasons
                        JSONArray genresArray = details.optJSONArray("genres");
                        if (genresArray != null && genresArray.length() > 0) {
                            // Only the first genre in the array is shown.
                            String genreName = genresArray.getJSONObject(0).optString("name", "");
                            textViewDetailGenreBadge.setText(genreName);
                            textViewDetailGenreBadge.setVisibility(View.VISIBLE);
                        } else {
                            textViewDetailGenreBadge.setVisibility(View.GONE);
                        }

                        // Seasons are set up only after the item exists, which the episode adapter
                        // relies on for the title.
                        if ("tv".equalsIgnoreCase(mediaType)) {
                            setupTvSeasonsAndEpisodes(details);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(MediaDetailActivity.this, "Failed to load detailed metadata", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void setupTvSeasonsAndEpisodes(JSONObject details) {
        layoutTvSeasons.setVisibility(View.VISIBLE);
        // Defaults to 1 when the field is missing; 3 gives "Season 1" to "Season 3", and 0 leaves
        // the spinner empty so no episodes load.
        int numberOfSeasons = details.optInt("number_of_seasons", 1);
        
        List<String> seasonsList = new ArrayList<>();
        for (int i = 1; i <= numberOfSeasons; i++) {
            seasonsList.add("Season " + i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, seasonsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSeasons.setAdapter(adapter);

        // Listen for season changes
        spinnerSeasons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are zero-based and seasons start at 1, so position 0 maps to
                // season 1.
                int seasonNumber = position + 1;
                fetchEpisodes(seasonNumber);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Each selection sends its own request, and each success replaces the adapter, so the last
     * response to arrive is shown even if it is for an earlier selection.
     */
    private void fetchEpisodes(int seasonNumber) {
        TMDBApiClient.getInstance().fetchTVSeasonEpisodes(mediaId, seasonNumber, new TMDBApiClient.TMDBDetailsCallback() {
            @Override
            public void onSuccess(JSONObject seasonDetails) {
                runOnUiThread(() -> {
                    try {
                        JSONArray episodesArray = seasonDetails.optJSONArray("episodes");
                        List<JSONObject> episodesList = new ArrayList<>();
                        // A missing "episodes" array gives an empty list, which clears the
                        // episodes shown before.
                        if (episodesArray != null) {
                            for (int i = 0; i < episodesArray.length(); i++) {
                                episodesList.add(episodesArray.getJSONObject(i));
                            }
                        }
                        
                        EpisodeAdapter episodeAdapter = new EpisodeAdapter(MediaDetailActivity.this, episodesList, mediaId, seasonNumber, mediaItem.getTitle());
                        recyclerViewEpisodes.setAdapter(episodeAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(MediaDetailActivity.this, "Failed to load episodes", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void fetchRecommendations() {
        // Runs in parallel with the details request and does not depend on its result.
        TMDBApiClient.getInstance().fetchRecommendations(mediaType, mediaId, new TMDBApiClient.TMDBCallback() {
            @Override
            public void onSuccess(List<MediaItem> items) {
                runOnUiThread(() -> {
                    MediaCardAdapter adapter = new MediaCardAdapter(MediaDetailActivity.this, items);
                    recyclerViewRecommendations.setAdapter(adapter);
                });
            }

            @Override
            public void onError(String error) {
                // Suppress errors for recommendations
            }
        });
    }

    private void playMovie() {
        String iframeSrc = VidrockHelper.buildMovieUrl(mediaId);
        // The player receives this embed HTML in the Channel's URL field rather than a plain URL.
        String embedHtml = VidrockHelper.buildEmbedHtml(iframeSrc);
        
        // Wrap in a dummy Channel object to pass to VideoPlayerActivity
        Channel channel = new Channel();
        channel.setName(mediaItem.getTitle());
        channel.setUrl(embedHtml);
        channel.setCategory("Movie");

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("channel", (Parcelable) channel);
        startActivity(intent);
    }

    private void playTVEpisode(int season, int episode) {
        String iframeSrc = VidrockHelper.buildTvUrl(mediaId, season, episode);
        String embedHtml = VidrockHelper.buildEmbedHtml(iframeSrc);
        
        Channel channel = new Channel();
        // The name carries the season and episode, for example "Title - S1E1".
        channel.setName(mediaItem.getTitle() + " - S" + season + "E" + episode);
        channel.setUrl(embedHtml);
        channel.setCategory("TV Show");

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("channel", (Parcelable) channel);
        startActivity(intent);
    }
}
