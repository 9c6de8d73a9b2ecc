/*
 * Searches movies and TV shows by text through TMDBApiClient.searchMulti and shows one page of
 * results at a time in a three-column grid with previous and next buttons. Every search goes
 * through performSearch, whether it comes from the launching intent's query, a submitted query or
 * a paging button. performSearch updates currentQuery and currentPage before each request and uses
 * them to drop stale responses. The results list is the adapter's backing list, so it is refilled
 * in place and the adapter is notified.
 */
package com.valvolin.trailmark.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.TMDBApiClient;

import java.util.ArrayList;
import java.util.List;

public class MediaSearchActivity extends AppCompatActivity {
    private SearchView searchView;
    private RecyclerView recyclerView;
    private TextView textViewEmpty;
    private LinearLayout paginationLayout;
    private Button buttonPrevPage;
    private Button buttonNextPage;
    private TextView textViewPageInfo;
    private MediaCardAdapter adapter;
    /**
     * The adapter was given this same list, so it must be cleared and refilled, never reassigned.
     */
    private List<MediaItem> results = new ArrayList<>();
    private String currentQuery = "";
    private int currentPage = 1;
    /**
     * Set only from server responses; at 1 the pagination row stays hidden.
     */
    private int totalPages = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Search");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        searchView = findViewById(R.id.search_view);
        recyclerView = findViewById(R.id.recycler_view_results);
        textViewEmpty = findViewById(R.id.text_view_empty);
        paginationLayout = findViewById(R.id.pagination_layout);
        buttonPrevPage = findViewById(R.id.button_prev_page);
        buttonNextPage = findViewById(R.id.button_next_page);
        textViewPageInfo = findViewById(R.id.text_view_page_info);

        adapter = new MediaCardAdapter(this, results);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);

        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search movies and TV shows...");

        String initialQuery = getIntent().getStringExtra("search_query");
        // The intent query is only checked for being non-blank, so a one-character query reaches
        // performSearch and shows the hint toast, whereas a short submission is ignored.
        if (initialQuery != null && !initialQuery.trim().isEmpty()) {
            // Passing false fills the box without submitting; the listener is attached only
            // afterwards anyway.
            searchView.setQuery(initialQuery, false);
            performSearch(initialQuery.trim(), 1);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries under 2 characters after trimming are ignored silently, and returning
                // true marks the submit as handled either way.
                if (query != null && query.trim().length() >= 2) {
                    performSearch(query.trim(), 1);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });

        buttonPrevPage.setOnClickListener(v -> {
            // This repeats the check the disabled button already makes. Before any response
            // totalPages is 1, so next does nothing.
            if (currentPage > 1) {
                performSearch(currentQuery, currentPage - 1);
            }
        });

        buttonNextPage.setOnClickListener(v -> {
            if (currentPage < totalPages) {
                performSearch(currentQuery, currentPage + 1);
            }
        });
    }

    private void performSearch(String query, int page) {
        // Paging calls reuse the stored query, which already passed this check.
        if (query.length() < 2) {
            Toast.makeText(this, "Type at least 2 characters to search", Toast.LENGTH_SHORT).show();
            return;
        }
        // The query and page are stored before the request, so prev/next already work from the
        // requested page. On success the page the server reports replaces it; on failure the
        // shown query and page come back. An answer to an older request is dropped.
        String shownQuery = currentQuery;
        int shownPage = currentPage;
        currentQuery = query;
        currentPage = page;
        TMDBApiClient.getInstance().searchMulti(query, page, new TMDBApiClient.TMDBPaginatedCallback() {
            @Override
            public void onSuccess(List<MediaItem> items, int resultPage, int resultTotalPages) {
                runOnUiThread(() -> {
                    // Searching "dune" page 1 and then page 2 before the first answer arrives sets
                    // currentPage to 2, so the page-1 answer is dropped.
                    if (!query.equals(currentQuery) || page != currentPage) return;
                    // The page the server reports replaces the requested one.
                    currentPage = resultPage;
                    totalPages = resultTotalPages;
                    results.clear();
                    results.addAll(items);
                    adapter.notifyDataSetChanged();
                    updatePagination();
                    updateEmptyState();
                    // Only a fresh first page scrolls back to the top.
                    if (page == 1) {
                        recyclerView.scrollToPosition(0);
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Only the latest request rolls back, but the toast shows for any failed
                    // request, including stale ones.
                    if (query.equals(currentQuery) && page == currentPage) {
                        currentQuery = shownQuery;
                        currentPage = shownPage;
                    }
                    Toast.makeText(MediaSearchActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void updatePagination() {
        // With 0 or 1 pages the paging controls are hidden.
        if (totalPages <= 1) {
            paginationLayout.setVisibility(View.GONE);
            return;
        }
        paginationLayout.setVisibility(View.VISIBLE);
        // Reads, for example, "Page 2 of 5".
        textViewPageInfo.setText(String.format("Page %d of %d", currentPage, totalPages));
        buttonPrevPage.setEnabled(currentPage > 1);
        // A disabled button is dimmed to 40% opacity.
        buttonPrevPage.setAlpha(currentPage > 1 ? 1f : 0.4f);
        buttonNextPage.setEnabled(currentPage < totalPages);
        buttonNextPage.setAlpha(currentPage < totalPages ? 1f : 0.4f);
    }

    private void updateEmptyState() {
        // The empty message replaces the grid only when a query has been made and it returned
        // nothing.
        if (results.isEmpty() && !currentQuery.isEmpty()) {
            textViewEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
