/*
 * Shows a searchable three-column grid of channels fetched from a configurable endpoint.
 * onCreateView sets up the views and starts loadChannels, which asks EmbedsParser to fetch and
 * parse the list under the cache key cdn_channels, the same key ChannelCacheManager clears on a
 * forced refresh. On success allChannels is replaced, and filterChannels copies the matching
 * entries into filteredChannels, the list given to ChannelAdapter. A refresh swipe reloads with
 * forceRefresh set.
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

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.ChannelAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.ChannelCacheManager;
import com.valvolin.trailmark.utils.EmbedsParser;
import com.valvolin.trailmark.utils.SettingsConfig;

import java.util.ArrayList;
import java.util.List;

public class PremiumChannelsFragment extends Fragment {

    private RecyclerView recyclerView;
    private ChannelAdapter channelAdapter;
    private List<Channel> allChannels;
    private List<Channel> filteredChannels;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ChannelCacheManager cacheManager;
    private EmbedsParser parser;
    private SearchView searchView;

    /**
     * Uses the endpoint from the current settings when it is set and non-empty, and a fixed
     * default address otherwise. It is read on each load, so a settings change takes effect at the
     * next refresh.
     */
    private String getCdnUrl() {
        String current = SettingsConfig.getCurrentSettings().cdnChannelsEndpoint;
        if (current != null && !current.isEmpty()) return current;
        return "https://api.cdnlivetv.tv/api/v1/channels/?user=cdnlivetv&plan=free";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        initializeViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();

        loadChannels(false);

        return view;
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_channels);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);

        searchView.setQueryHint("Search premium channels...");

        // Both helpers are built from the fragment's context here, before loadChannels uses them.
        cacheManager = new ChannelCacheManager(getContext());
        parser = new EmbedsParser(getContext());

        allChannels = new ArrayList<>();
        filteredChannels = new ArrayList<>();
    }

    private void setupRecyclerView() {
        // filteredChannels is the list handed to the adapter, so filterChannels changes its
        // contents in place and never assigns a new list.
        channelAdapter = new ChannelAdapter(getContext(), filteredChannels);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(channelAdapter);
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterChannels(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterChannels(newText);
                return true;
            }
        });
    }

    /**
     * Keeps channels whose name, or whose category when it is present, contains the query,
     * ignoring case. The query "news" keeps a channel whose category is "News" even if its name
     * lacks the word. An empty query shows all channels.
     */
    private void filterChannels(String query) {
        filteredChannels.clear();

        if (query.isEmpty()) {
            filteredChannels.addAll(allChannels);
        } else {
            for (Channel channel : allChannels) {
                if (channel.getName().toLowerCase().contains(query.toLowerCase()) ||
                    (channel.getCategory() != null && channel.getCategory().toLowerCase().contains(query.toLowerCase()))) {
                    filteredChannels.add(channel);
                }
            }
        }

        channelAdapter.notifyDataSetChanged();
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> loadChannels(true));
    }

    private void loadChannels(boolean forceRefresh) {
        // Posted to the view's queue so the change runs after the current call returns, including
        // the first call made from onCreateView.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));

        String cacheKey = "cdn_channels";

        // A forced refresh drops the cached entry first, and forceRefresh is also passed to the
        // parser.
        if (forceRefresh && cacheManager != null) {
            cacheManager.clearCache(cacheKey);
        }

        parser.parseCdnChannelsFromUrl(getCdnUrl(), cacheKey, forceRefresh, new EmbedsParser.ParseCallback() {
            @Override
            public void onSuccess(List<Channel> channels) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        allChannels.clear();
                        // A null list is treated as empty, which leaves the grid blank.
                        if (channels != null) {
                            allChannels.addAll(channels);
                        }
                        filterChannels(searchView.getQuery().toString());
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // An error only stops the indicator. The previous channels and filter stay
                        // on screen, and no message is shown.
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
        });
    }
}
