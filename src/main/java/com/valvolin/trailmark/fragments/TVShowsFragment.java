/*
 * Shows a three-column grid of TV shows fetched from the discover endpoint of TMDBApiClient,
 * filtered by a genre spinner, a sort spinner and, for release-date sorting, a year range. Spinner
 * changes, the year Apply button, swipe-to-refresh, Prev/Next and a pending genre handed over by
 * MainActivity all lead to loadTVShows, either directly or through the spinner listener.
 * loadTVShows builds the query map, starts the request and applies the answer on the UI thread.
 * The fields currentPage, totalPages and loadCount are shared by these paths, and only the latest
 * request's answer updates the list and the pagination bar.
 */
package com.valvolin.trailmark.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvolin.trailmark.MainActivity;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.MediaSearchActivity;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.TMDBApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for TV shows page with filtering and pagination
 */
public class TVShowsFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MediaCardAdapter adapter;
    private List<MediaItem> tvList;
    private Spinner spinnerGenre, spinnerSort;
    private LinearLayout layoutYearFilter;
    private EditText editTextYearFrom, editTextYearTo;
    private Button buttonApplyYear;
    private LinearLayout paginationLayout;
    private Button buttonPrevPage;
    private Button buttonNextPage;
    private TextView textViewPageInfo;
    /**
     * Page numbers start at 1. currentPage is set when a load starts and replaced by the page the
     * server reports, or put back if the load fails. totalPages changes only on a successful load,
     * so until one succeeds it stays 1 and Next does nothing.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Counts the loads started. Only the latest load's answer is used, so an older filter or page
     * that answers late cannot replace newer results or the page counters.
     */
    private int loadCount = 0;
    /**
     * Stays true until a pending genre from MainActivity has been matched; while true, each resume
     * or unhide with no pending genre reloads page 1, and afterwards such returns keep the results
     * already shown.
     */
    private boolean isInitialGenreSetup = true;

    /**
     * GENRE_NAMES and GENRE_IDS are parallel arrays indexed by the genre spinner position, so they
     * must keep the same length and order; the id -1 means no with_genres filter is sent.
     */
    private static final String[] GENRE_NAMES = {
            "All Genres", "Action", "Comedy", "Drama", "Mystery",
            "Sci-Fi", "Reality", "Crime", "Family", "Animation", "Talk"
    };

    private static final int[] GENRE_IDS = {
            -1, // All Genres
            10759, // Action & Adventure
            35, // Comedy
            18, // Drama
            9648, // Mystery
            10765, // Sci-Fi & Fantasy
            10764, // Reality
            80, // Crime
            10751, // Family
            16, // Animation
            10767 // Talk
    };

    /**
     * SORT_NAMES and SORT_QUERIES are parallel arrays indexed by the sort spinner position;
     * RELEASE_DATE_SORT_INDEX must point at the first_air_date entry, because it decides when the
     * year filter is shown and applied.
     */
    private static final String[] SORT_NAMES = {
            "Popularity", "Rating", "Release Date"
    };

    private static final String[] SORT_QUERIES = {
            "popularity.desc",
            "vote_average.desc",
            "first_air_date.desc"
    };

    private static final int RELEASE_DATE_SORT_INDEX = 2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvshows, container, false);

        // Initialize views
        recyclerView = view.findViewById(R.id.recycler_view_tvshows);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        spinnerGenre = view.findViewById(R.id.spinner_genre);
        spinnerSort = view.findViewById(R.id.spinner_sort);
        layoutYearFilter = view.findViewById(R.id.layout_year_filter);
        editTextYearFrom = view.findViewById(R.id.edit_text_year_from);
        editTextYearTo = view.findViewById(R.id.edit_text_year_to);
        buttonApplyYear = view.findViewById(R.id.button_apply_year);
        
        paginationLayout = view.findViewById(R.id.pagination_layout);
        buttonPrevPage = view.findViewById(R.id.button_prev_page);
        buttonNextPage = view.findViewById(R.id.button_next_page);
        textViewPageInfo = view.findViewById(R.id.text_view_page_info);

        // Setup RecyclerView
        tvList = new ArrayList<>();
        // After being passed to the adapter here, tvList is only ever cleared and refilled, never
        // replaced by another list.
        adapter = new MediaCardAdapter(getContext(), tvList);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        // Setup search bar
        setupSearchBar(view);

        // Setup spinners
        setupSpinners();
        
        // Setup pagination
        setupPagination();

        // Year filter UI
        setupYearFilter();

        // Setup swipe refresh
        swipeRefreshLayout.setOnRefreshListener(() -> loadTVShows(1));

        return view;
    }

    /**
     * Setup search bar navigation
     */
    private void setupSearchBar(View view) {
        View searchContainer = view.findViewById(R.id.search_bar_container);
        // If the layout has no search bar container, no search entry is wired up and nothing else
        // fails.
        if (searchContainer != null) {
            searchContainer.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), MediaSearchActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * Setup filter spinners
     */
    private void setupSpinners() {
        // Genre spinner
        ArrayAdapter<String> genreAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, GENRE_NAMES);
        genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGenre.setAdapter(genreAdapter);

        // Sort spinner
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, SORT_NAMES);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSort.setAdapter(sortAdapter);

        // Selection listeners
        android.widget.AdapterView.OnItemSelectedListener listener = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateYearFilterVisibility();
                loadTVShows(1); // Reset to page 1 on filter change
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        };

        spinnerGenre.setOnItemSelectedListener(listener);
        spinnerSort.setOnItemSelectedListener(listener);
    }

    private void setupYearFilter() {
        // Year text is read only when a load starts, so typing years has no effect until Apply, a
        // spinner change or a refresh.
        buttonApplyYear.setOnClickListener(v -> loadTVShows(1));
        updateYearFilterVisibility();
    }

    private void updateYearFilterVisibility() {
        // The year inputs are visible only for the Release Date sort at position 2;
        // applyYearFilters makes the same test, so hidden year values are never sent.
        boolean show = spinnerSort.getSelectedItemPosition() == RELEASE_DATE_SORT_INDEX;
        layoutYearFilter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Setup pagination buttons
     */
    private void setupPagination() {
        buttonPrevPage.setOnClickListener(v -> {
            // Both guards keep requests inside 1..totalPages; currentPage already holds the page
            // being loaded, so repeated taps during a load step on from that page.
            if (currentPage > 1) {
                loadTVShows(currentPage - 1);
            }
        });

        buttonNextPage.setOnClickListener(v -> {
            if (currentPage < totalPages) {
                loadTVShows(currentPage + 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume and onHiddenChanged both run this, so a genre chosen elsewhere in MainActivity
        // is applied whether the fragment is resumed or shown again after being hidden.
        checkPendingFilters();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkPendingFilters();
        }
    }

    private void checkPendingFilters() {
        // Check for a pending genre filter from MainActivity
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // -1 means nothing is pending. The value is cleared after it is read, so each request
            // is applied once; an id missing from GENRE_IDS changes nothing and starts no load,
            // but is still cleared.
            if (mainActivity.pendingTVGenreId != -1) {
                int genreId = mainActivity.pendingTVGenreId;

                // Find position in GENRE_IDS array
                for (int i = 0; i < GENRE_IDS.length; i++) {
                    if (GENRE_IDS[i] == genreId) {
                        isInitialGenreSetup = false; // Disable auto-load
                        spinnerGenre.setSelection(i); // Triggers listener to load data
                        break;
                    }
                }
                
                mainActivity.pendingTVGenreId = -1; // Reset

            } else if (isInitialGenreSetup) {
                // Auto-load unless a pending filter has been applied before
                loadTVShows(1);
            }
        } else {
            // Outside MainActivity there are no pending filters, so every resume or unhide reloads
            // page 1.
            loadTVShows(1);
        }
    }

    /**
     * Load TV shows based on selected filters and page
     */
    private void loadTVShows(int page) {
        swipeRefreshLayout.setRefreshing(true);
        // Set before the request so the Prev/Next checks see the new page while it loads. A failed
        // load puts back the page still shown.
        int shownPage = currentPage;
        currentPage = page;

        int genrePos = spinnerGenre.getSelectedItemPosition();
        int sortPos = spinnerSort.getSelectedItemPosition();
        
        // A negative position means a spinner has no selection, and the method returns before any
        // request is made.
        if (genrePos < 0 || sortPos < 0) return;

        // Example: genre position 2 and sort position 1 give with_genres=35 and
        // sort_by=vote_average.desc; genre position 0 maps to -1, so with_genres is left out.
        int genreId = GENRE_IDS[genrePos];
        String sortBy = SORT_QUERIES[sortPos];

        // Prepare filters
        java.util.Map<String, String> filters = new java.util.HashMap<>();
        filters.put("sort_by", sortBy);
        if (genreId != -1) {
            filters.put("with_genres", String.valueOf(genreId));
        }
        applyYearFilters(filters, "first_air_date");

        // Use discover endpoint with pagination
        int load = ++loadCount;
        TMDBApiClient.getInstance().discoverMedia("tv", filters, page,
            new TMDBApiClient.TMDBPaginatedCallback() {
                @Override
                public void onSuccess(List<MediaItem> results, int pageNumber, int totalPages) {
                    // A null activity means the fragment is detached, and the answer is dropped
                    // without touching any views.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // A newer load has started since this one, so this answer is dropped.
                            if (load != loadCount) return;
                            // Update current state safely
                            TVShowsFragment.this.currentPage = pageNumber;
                            TVShowsFragment.this.totalPages = totalPages;
                            
                            tvList.clear();
                            tvList.addAll(results);
                            adapter.notifyDataSetChanged();
                            updatePagination();
                            swipeRefreshLayout.setRefreshing(false);
                            
                            // Scroll to top when changing pages or filters
                            recyclerView.scrollToPosition(0);
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (load != loadCount) return;
                            Toast.makeText(getContext(), "Error: " + error, Toast.LENGTH_SHORT).show();
                            // Restoring shownPage keeps the old items and the old page together:
                            // after a failed Next from page 4, Prev and Next still step from page
                            // 4.
                            currentPage = shownPage;
                            swipeRefreshLayout.setRefreshing(false);
                        });
                    }
                }
            }
        );
    }

    /**
     * Adds date bounds only for the Release Date sort. Example: From 2015 with To empty gives
     * first_air_date.gte=2015-01-01 and first_air_date.lte=2015-12-31, a single year; From empty
     * with To 2020 gives only first_air_date.lte=2020-12-31.
     */
    private void applyYearFilters(java.util.Map<String, String> filters, String dateField) {
        if (spinnerSort.getSelectedItemPosition() != RELEASE_DATE_SORT_INDEX) {
            return;
        }

        String fromYear = editTextYearFrom.getText().toString().trim();
        String toYear = editTextYearTo.getText().toString().trim();

        if (!fromYear.isEmpty()) {
            filters.put(dateField + ".gte", fromYear + "-01-01");
        }
        if (!toYear.isEmpty()) {
            filters.put(dateField + ".lte", toYear + "-12-31");
        } else if (!fromYear.isEmpty() && toYear.isEmpty()) {
            filters.put(dateField + ".lte", fromYear + "-12-31");
        }
    }

    private void updatePagination() {
        // With one page or fewer the bar is hidden. Otherwise Prev and Next are disabled and
        // dimmed to 0.4 alpha at the first and last pages; for example, page 1 of 5 dims only
        // Prev.
        if (totalPages <= 1) {
            paginationLayout.setVisibility(View.GONE);
        } else {
            paginationLayout.setVisibility(View.VISIBLE);
            textViewPageInfo.setText(String.format("Page %d of %d", currentPage, totalPages));
            
            buttonPrevPage.setEnabled(currentPage > 1);
            buttonPrevPage.setAlpha(currentPage > 1 ? 1.0f : 0.4f);
            
            buttonNextPage.setEnabled(currentPage < totalPages);
            buttonNextPage.setAlpha(currentPage < totalPages ? 1.0f : 0.4f);
        }
    }
}
