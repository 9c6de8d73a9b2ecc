/*
 * Shows the user's saved channels in a three-column grid, with a search box that narrows them by
 * name or category. Saved channels come from FavoritesManager into allFavorites. filterFavorites
 * then copies the matching ones into filteredFavorites, the list the ChannelAdapter was built on,
 * and notifies the adapter. The list is reloaded on creation, on every resume, each time the
 * fragment is unhidden, and after a confirmed pull-to-refresh, which first clears two channel
 * cache entries.
 */
package com.valvolin.trailmark.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.ChannelAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.ChannelCacheManager;
import com.valvolin.trailmark.utils.FavoritesManager;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ChannelAdapter channelAdapter;
    private SearchView searchView;

    private FavoritesManager favoritesManager;
    /**
     * Full, unfiltered copy of the saved channels; it is rebuilt from FavoritesManager on every
     * load and is only read by filterFavorites.
     */
    private List<Channel> allFavorites;
    /**
     * The list handed to the adapter; it is cleared and refilled in place and never reassigned, so
     * the fragment always fills the same instance it gave the adapter.
     */
    private List<Channel> filteredFavorites;
    private ChannelCacheManager cacheManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);

        favoritesManager = new FavoritesManager(getContext());
        cacheManager = new ChannelCacheManager(getContext());

        // The views and both lists must exist before the adapter is built on filteredFavorites.
        // The adapter must exist before loadFavorites runs, since filterFavorites does nothing
        // while channelAdapter is null.
        initializeViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();
        loadFavorites();

        return view;
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_favorites);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint("Search favorites...");

        favoritesManager = new FavoritesManager(getContext());

        allFavorites = new ArrayList<>();
        filteredFavorites = new ArrayList<>();
    }

    private void setupRecyclerView() {
        if (!isAdded() || getContext() == null) {
            return;
        }
        channelAdapter = new ChannelAdapter(getContext(), filteredFavorites);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(channelAdapter);
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterFavorites(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters, so the grid follows the query as it is typed;
                // returning true marks the event as handled.
                filterFavorites(newText);
                return true;
            }
        });
    }

    private void setupSwipeRefresh() {
        // A pull does not reload at once. The spinner is already running when the dialog appears,
        // so each way out of the dialog has to end it: Yes ends it through loadFavorites, while No
        // and cancel stop it directly.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            new MaterialAlertDialogBuilder(getContext())
                    .setTitle("Refresh Favorites")
                    .setMessage("Do you want to refresh the Favorites section? This will fetch the latest channels from the server.")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        loadFavorites(true); // Pass true for fresh refresh
                    })
                    .setNegativeButton("No", (dialog, which) -> {
                        swipeRefreshLayout.setRefreshing(false);
                    })
                    .setOnCancelListener(dialog -> {
                        swipeRefreshLayout.setRefreshing(false);
                    })
                    .show();
        });
    }

    private void loadFavorites() {
        loadFavorites(false);
    }

    private void loadFavorites(boolean forceRefresh) {
        if (!isAdded() || getContext() == null) {
            return;
        }
        swipeRefreshLayout.setRefreshing(true);

        // Only a confirmed pull passes true here; reloads on resume and unhide leave the caches
        // alone. The grid itself is filled from FavoritesManager below, not from these cache
        // entries.
        if (forceRefresh && cacheManager != null) {
            // Clear the general channel caches
            cacheManager.clearCache("all_channels");
            cacheManager.clearCache("trending_channels");
        }

        // Load favorites from FavoritesManager
        allFavorites.clear();
        allFavorites.addAll(favoritesManager.getFavorites());

        // Re-applies the current query so a reload keeps what the user typed.
        filterFavorites(searchView.getQuery().toString());

        if (getActivity() != null && isAdded()) {
            // The notify and spinner stop are posted rather than run inline, and the check inside
            // repeats isAdded because the fragment may detach before the post runs.
            getActivity().runOnUiThread(() -> {
                if (channelAdapter == null || !isAdded()) {
                    return;
                }
                channelAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    /**
     * Matching is a case-insensitive substring test on the name, or on the category when one is
     * set. For example, the query "NEWS" keeps a channel named "World News" and one whose category
     * is "news", while an empty query keeps every favorite in stored order.
     */
    private void filterFavorites(String query) {
        if (!isAdded() || channelAdapter == null) {
            return;
        }
        filteredFavorites.clear();

        if (query.isEmpty()) {
            filteredFavorites.addAll(allFavorites);
        } else {
            for (Channel channel : allFavorites) {
                if (channel.getName().toLowerCase().contains(query.toLowerCase()) ||
                        (channel.getCategory() != null &&
                                channel.getCategory().toLowerCase().contains(query.toLowerCase()))) {
                    filteredFavorites.add(channel);
                }
            }
        }

        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // onResume also runs right after the first onCreateView, so the list is loaded a second
        // time on first display.
        super.onResume();
        loadFavorites(); // Reload in case favorites changed
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadFavorites(); // Reload when shown again
        }
    }
}
