/*
 * Shows a paged grid of movies from a discover request, filtered by genre, sorted by a chosen
 * field and, under the release-date sort, limited to a year range. Every filter change, refresh
 * swipe or page button goes through loadMovies. It builds the query parameters from the spinners
 * and year fields, records the target page and hands the request to TMDBApiClient. The callback
 * replaces the contents of movieList, the list the adapter was built with, and updates the page
 * controls, while loadCount ties each answer to its request. MainActivity can preset a genre
 * through pendingMovieGenreId, which is read on resume and whenever the fragment is shown again.
 */
package com.valvolin.trailmark.fragments;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.TMDBApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoviesFragment extends Fragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Spinner spinnerGenre, spinnerSort;
    private LinearLayout layoutYearFilter;
    private EditText editTextYearFrom, editTextYearTo;
    private Button buttonApplyYear;
    
    private android.widget.LinearLayout paginationLayout;
    private android.widget.Button buttonPrevPage, buttonNextPage;
    private android.widget.TextView textViewPageInfo;

    private MediaCardAdapter adapter;
    private List<MediaItem> movieList;
    /**
     * The page being loaded or shown, counted from 1. It is set before each request, then
     * corrected from the server's answer or restored on error.
     */
    private int currentPage = 1;
    /**
     * The page count reported by the last successful load. It bounds the Next button, and the
     * pagination bar is hidden when it is 1 or less.
     */
    private int totalPages = 1;
    /**
     * Counts the loads started. Only the latest load's answer is used, so an older filter or page
     * that answers late cannot replace newer results or the page counters.
     */
    private int loadCount = 0;
    /**
     * Stays true until a pending genre from MainActivity is applied. While it is true,
     * checkPendingFilters reloads page 1 whenever it finds no pending genre.
     */
    private boolean isInitialGenreSetup = true;

    private static final String[] GENRE_NAMES = {
            "All Genres", "Animation", "Action", "Crime", "Sci-Fi", "Drama", "Comedy", "Romance", "Documentary", "Horror", "Thriller"
    };
    /**
     * GENRE_IDS[i] is the id sent for GENRE_NAMES[i], and the -1 in the first slot means no
     * with_genres parameter is sent. checkPendingFilters also searches this array to map a pending
     * id back to a spinner position.
     */
    private static final int[] GENRE_IDS = {
            -1, 16, 28, 80, 878, 18, 35, 10749, 99, 27, 53
    };

    /**
     * SORT_QUERIES[i] is the sort_by value for SORT_NAMES[i]. Index 2, the release-date sort, is
     * the one RELEASE_DATE_SORT_INDEX refers to, and it enables the year filter.
     */
    private static final String[] SORT_NAMES = {"Popularity", "Rating", "Release Date"};
    private static final String[] SORT_QUERIES = {"popularity.desc", "vote_average.desc", "primary_release_date.desc"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        
        recyclerView = view.findViewById(R.id.recycler_view_movies);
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

        movieList = new ArrayList<>();
        adapter = new MediaCardAdapter(getContext(), movieList);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        setupSearchBar(view);
        setupSpinners();
        setupPagination();
        setupYearFilter();

        // A refresh swipe always starts again at page 1 rather than reloading the current page.
        swipeRefreshLayout.setOnRefreshListener(() -> loadMovies(1));

        return view;
    }

    private void setupSearchBar(View view) {
        View searchContainer = view.findViewById(R.id.search_bar_container);
        // Tapping the bar only opens MediaSearchActivity; no search runs inside this fragment. The
        // null check lets a layout without this container still inflate and work.
        if (searchContainer != null) {
            searchContainer.setOnClickListener(v -> {
                android.content.Intent intent = new android.content.Intent(getContext(), com.valvolin.trailmark.activities.MediaSearchActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupSpinners() {
        ArrayAdapter<String> genreAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, GENRE_NAMES);
        genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGenre.setAdapter(genreAdapter);

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, SORT_NAMES);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSort.setAdapter(sortAdapter);

        // One listener serves both spinners: any change updates whether the year fields show and
        // reloads from page 1.
        android.widget.AdapterView.OnItemSelectedListener selectionListener = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                updateYearFilterVisibility();
                loadMovies(1); // Reset page to 1 when filters change
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        };

        spinnerGenre.setOnItemSelectedListener(selectionListener);
        spinnerSort.setOnItemSelectedListener(selectionListener);
    }

    private void setupYearFilter() {
        // The year text is read only when a load runs. Typing alone changes nothing until this
        // button is pressed or another load starts.
        buttonApplyYear.setOnClickListener(v -> loadMovies(1)); // Reset to page 1 on year change

        updateYearFilterVisibility();
    }

    /**
     * The year fields are visible only under the release-date sort, which matches applyYearFilters
     * ignoring them under any other sort.
     */
    private void updateYearFilterVisibility() {
        int sortIndex = spinnerSort.getSelectedItemPosition();
        boolean isReleaseDate = (sortIndex == RELEASE_DATE_SORT_INDEX);
        layoutYearFilter.setVisibility(isReleaseDate ? View.VISIBLE : View.GONE);
    }

    private void setupPagination() {
        // These guards mirror the button state set in updatePagination, so a click at the first or
        // last page does nothing.
        buttonPrevPage.setOnClickListener(v -> {
            if (currentPage > 1) {
                loadMovies(currentPage - 1);
            }
        });

        buttonNextPage.setOnClickListener(v -> {
            if (currentPage < totalPages) {
                loadMovies(currentPage + 1);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPendingFilters();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkPendingFilters();
        }
    }

    /**
     * Applies a genre requested through MainActivity.pendingMovieGenreId by finding its index in
     * GENRE_IDS and moving the spinner there, so the spinner's selection listener performs the
     * reload. The field is then reset to -1 so the request is applied once, and an id not found in
     * GENRE_IDS is cleared without a load. With no pending genre, page 1 is reloaded while
     * isInitialGenreSetup is true. When the host activity isn't MainActivity, page 1 is always
     * reloaded.
     */
    private void checkPendingFilters() {
        if (getActivity() instanceof com.valvolin.trailmark.MainActivity) {
            com.valvolin.trailmark.MainActivity activity = (com.valvolin.trailmark.MainActivity) getActivity();
            if (activity.pendingMovieGenreId != -1) {
                for (int i = 0; i < GENRE_IDS.length; i++) {
                    if (GENRE_IDS[i] == activity.pendingMovieGenreId) {
                        isInitialGenreSetup = false;
                        spinnerGenre.setSelection(i);
                        break;
                    }
                }
                activity.pendingMovieGenreId = -1;
            } else if (isInitialGenreSetup) {
                loadMovies(1);
            }
        } else {
            loadMovies(1);
        }
    }

    private void loadMovies(int page) {
        swipeRefreshLayout.setRefreshing(true);
        // currentPage is set before the request and then overwritten on success with the page the
        // server reports, or put back to the page still shown on failure.
        int shownPage = currentPage;
        currentPage = page;

        int genrePos = spinnerGenre.getSelectedItemPosition();
        int sortPos = spinnerSort.getSelectedItemPosition();

        // A spinner with no selection reports -1, which would index outside the arrays, so no
        // request is made.
        if (genrePos < 0 || sortPos < 0) return;

        int selectedGenreId = GENRE_IDS[genrePos];
        String selectedSortQuery = SORT_QUERIES[sortPos];

        // For example, Comedy with the Rating sort sends sort_by=vote_average.desc and
        // with_genres=35, together with the requested page.
        Map<String, String> params = new HashMap<>();
        params.put("sort_by", selectedSortQuery);

        if (selectedGenreId != -1) {
            params.put("with_genres", String.valueOf(selectedGenreId));
        }

        applyYearFilters(params, "primary_release_date");

        // The counter is bumped only after the parameters are built and just before the request,
        // so only this request's callbacks carry this value.
        int load = ++loadCount;
        TMDBApiClient.getInstance().discoverMedia("movie", params, page, new TMDBApiClient.TMDBPaginatedCallback() {
            @Override
            public void onSuccess(List<MediaItem> newMovieItems, int resultPage, int resultTotalPages) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // A newer load has started since this one, so this answer is dropped.
                        if (load != loadCount) return;
                        // The page the server reports is used rather than the one requested, so
                        // the label and buttons follow the server.
                        currentPage = resultPage;
                        totalPages = resultTotalPages;
                        
                        movieList.clear();
                        movieList.addAll(newMovieItems);
                        adapter.notifyDataSetChanged();
                        
                        updatePagination();
                        swipeRefreshLayout.setRefreshing(false);
                        // Every load, of another page or with other filters, starts at the top.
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
                        // Restores the page still on screen so the page buttons keep working from
                        // it. The list itself is left unchanged.
                        currentPage = shownPage;
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
        });
    }

    /**
     * Adds date bounds only under the release-date sort; dateField is the parameter prefix. A From
     * year alone limits results to that single year: 2010 gives .gte 2010-01-01 and .lte
     * 2010-12-31. A To year alone gives only an upper bound. Both together give the span from
     * January 1 of the first year to December 31 of the second.
     */
    private void applyYearFilters(Map<String, String> params, String dateField) {
        int sortIndex = spinnerSort.getSelectedItemPosition();
        boolean isReleaseDate = (sortIndex == RELEASE_DATE_SORT_INDEX);
        
        if (!isReleaseDate) return;

        String fromYear = editTextYearFrom.getText().toString().trim();
        String toYear = editTextYearTo.getText().toString().trim();

        if (!fromYear.isEmpty()) {
            params.put(dateField + ".gte", fromYear + "-01-01");
        }
        if (!toYear.isEmpty()) {
            params.put(dateField + ".lte", toYear + "-12-31");
        } else if (!fromYear.isEmpty() && toYear.isEmpty()) {
            params.put(dateField + ".lte", fromYear + "-12-31");
        }
    }

    /**
     * Hidden when there is at most one page. Otherwise it shows "Page X of Y", and it dims and
     * disables Prev on page 1 and Next on the last page, so page 3 of 3 leaves only Prev active.
     */
    private void updatePagination() {
        if (totalPages <= 1) {
            paginationLayout.setVisibility(View.GONE);
            return;
        }

        paginationLayout.setVisibility(View.VISIBLE);
        textViewPageInfo.setText(String.format("Page %d of %d", currentPage, totalPages));
        
        buttonPrevPage.setEnabled(currentPage > 1);
        buttonPrevPage.setAlpha(currentPage > 1 ? 1.0f : 0.4f);
        
        buttonNextPage.setEnabled(currentPage < totalPages);
        buttonNextPage.setAlpha(currentPage < totalPages ? 1.0f : 0.4f);
    }

    private static final int RELEASE_DATE_SORT_INDEX = 2;
}
