/*
 * Shows the items stored by WatchlistManager in a three-column grid, or an empty-state message in
 * its place when there are none. The list is reread on every resume and each time the fragment is
 * unhidden, so entries added or removed elsewhere appear on return. onCreateView must run before
 * loadWatchlist, since it creates the manager, the list and the views that loadWatchlist uses.
 */
package com.valvolin.trailmark.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.MediaCardAdapter;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.WatchlistManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying user's watchlist
 */
public class WatchlistFragment extends Fragment {

    private RecyclerView recyclerView;
    private MediaCardAdapter adapter;
    private List<MediaItem> watchlistItems;
    private TextView textViewEmptyState;
    private WatchlistManager watchlistManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watchlist, container, false);

        recyclerView = view.findViewById(R.id.recycler_view_watchlist);
        textViewEmptyState = view.findViewById(R.id.text_view_empty_state);

        watchlistManager = new WatchlistManager(getContext());
        watchlistItems = new ArrayList<>();
        // watchlistItems is passed to the adapter once and afterwards only cleared and refilled,
        // never replaced by another list.
        adapter = new MediaCardAdapter(getContext(), watchlistItems);

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWatchlist();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refresh watchlist when fragment becomes visible again
        if (!hidden) {
            loadWatchlist();
        }
    }

    /**
     * Load watchlist from WatchlistManager
     */
    private void loadWatchlist() {
        // The whole list is replaced on each call rather than merged, so the grid shows exactly
        // what getWatchlist returned at that moment.
        List<MediaItem> watchlist = watchlistManager.getWatchlist();
        
        watchlistItems.clear();
        watchlistItems.addAll(watchlist);
        adapter.notifyDataSetChanged();

        // Show/hide empty state
        if (watchlistItems.isEmpty()) {
            textViewEmptyState.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            textViewEmptyState.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
