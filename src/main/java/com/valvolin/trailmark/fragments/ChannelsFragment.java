/*
 * Shows channels in a three-column searchable grid built from two sources: a main channel list
 * and, when settings enable it, an embed list. loadChannels starts both sources, each served from
 * ChannelCacheManager, fetched by a parser, or taken from the offline cache on error. Each source
 * then sets its own flag and runs checkCompletion. Only when both flags are set does
 * combineAndDisplayChannels merge the raw lists into allChannels according to the current settings
 * and refilter them on the UI thread. Pull-to-refresh asks for confirmation, reloads the settings,
 * and then forces a load that bypasses the cache.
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
import com.valvolin.trailmark.utils.EmbedsParser;
import com.valvolin.trailmark.utils.M3UParser;
import com.valvolin.trailmark.utils.SettingsConfig;

import java.util.ArrayList;
import java.util.List;

public class ChannelsFragment extends Fragment {
    private RecyclerView recyclerView;
    private ChannelAdapter channelAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    private M3UParser parser;
    private ChannelCacheManager cacheManager;
    private List<Channel> allChannels; // The final list displayed in the UI
    /**
     * Rows the adapter shows; the same instance given to the adapter, so it is cleared and
     * refilled in place rather than replaced.
     */
    private List<Channel> filteredChannels;

    // These will hold the separate lists of channels loaded from each source
    private List<Channel> rawM3uChannels;
    /**
     * Each source callback replaces the previous content rather than appending to it, and the list
     * is only read once both flags of the same call are set.
     */
    private List<Channel> rawEmbedChannels;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);
        
        initializeViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();
        loadChannels(); // Checks cache first
        
        return view;
    }
    
    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_channels);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint("Search all channels...");
        
        parser = new M3UParser(getContext());
        cacheManager = new ChannelCacheManager(getContext());
        allChannels = new ArrayList<>();
        filteredChannels = new ArrayList<>();
        rawM3uChannels = new ArrayList<>();
        rawEmbedChannels = new ArrayList<>();
    }
    
    private void setupRecyclerView() {
        channelAdapter = new ChannelAdapter(getContext(), filteredChannels);
        
        // Use GridLayoutManager with 3 columns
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
    
    private void filterChannels(String query) {
        filteredChannels.clear();
        
        if (query.isEmpty()) {
            filteredChannels.addAll(allChannels);
        } else {
            for (Channel channel : allChannels) {
                // A channel matches on its name or, when it has one, its category, both compared
                // case-insensitively by substring; for example, "news" keeps a channel named
                // "Evening Live" whose category is "News".
                if (channel.getName().toLowerCase().contains(query.toLowerCase()) ||
                    (channel.getCategory() != null && 
                     channel.getCategory().toLowerCase().contains(query.toLowerCase()))) {
                    filteredChannels.add(channel);
                }
            }
        }
        
        channelAdapter.notifyDataSetChanged();
    }
    
    private void loadChannels() {
        loadChannels(false);
    }
    
    private void loadChannels(boolean forceRefresh) {
        // View.post queues the spinner change on the UI thread, so this line works whichever
        // thread calls loadChannels.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));
        
        // If this is a force refresh (e.g., from pull-to-refresh), clear the cache for this key
        if (forceRefresh && cacheManager != null) {
            // Only the main source's cache key is cleared here; the embed source learns about the
            // refresh through the forceRefresh argument passed to its parser.
            cacheManager.clearCache("all_channels");
        }
        
        // Use a final array to allow modification inside the lambda
        final boolean[] m3uLoaded = {false};
        // One-element arrays are used because lambdas and anonymous classes can only capture
        // effectively final locals; each call gets its own pair, so flags from an earlier load
        // never count toward a later one.
        final boolean[] embedsLoaded = {false};

        // Runs after each source finishes: the first to finish still sees the other flag false and
        // does nothing, and the second triggers the merge and stops the spinner on the UI thread.
        Runnable checkCompletion = () -> {
            if (m3uLoaded[0] && embedsLoaded[0] && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    combineAndDisplayChannels(forceRefresh);
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
        };

        // 1. Try to load M3U/JSON channels from cache
        if (!forceRefresh && cacheManager.isCacheValid("all_channels")) {
            List<Channel> cachedChannels = cacheManager.getCachedChannels("all_channels");
            if (cachedChannels != null && !cachedChannels.isEmpty()) {
                this.rawM3uChannels.clear(); 
                this.rawM3uChannels.addAll(cachedChannels); 
                m3uLoaded[0] = true;
                checkCompletion.run(); // Check if we can proceed
            }
        }

        // 2. If not loaded from cache, fetch M3U/JSON from network
        if (!m3uLoaded[0]) {
            // Check if this is a JSON URL and use EmbedsParser if so
            String m3uUrl = "https://channels.example/data/new_channels.json";
            // Picks the parser by the address format: addresses containing ".json" go through
            // EmbedsParser, others through M3UParser, and both store their result under the
            // "all_channels" key.
            if (m3uUrl.contains(".json")) {
                EmbedsParser embedsParser = new EmbedsParser(getContext());
                embedsParser.parseEmbedsFromUrl(m3uUrl, "all_channels", forceRefresh, new EmbedsParser.ParseCallback() {
                    @Override
                    public void onSuccess(List<Channel> channels) {
                        rawM3uChannels.clear(); 
                        if (channels != null) {
                            rawM3uChannels.addAll(channels); 
                        }
                        m3uLoaded[0] = true;
                        checkCompletion.run();
                    }

                    @Override
                    public void onError(String error) {
                        // On a network error the last saved copy is used as a fallback, and the
                        // flag is still set, so a failed source never stops the other source's
                        // channels from being displayed.
                        List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("all_channels");
                        rawM3uChannels.clear();
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            rawM3uChannels.addAll(cachedChannels);
                        }
                        m3uLoaded[0] = true;
                        checkCompletion.run();
                    }
                });
            } else {
                parser.parseM3UFromUrl(m3uUrl, "all_channels", forceRefresh, new M3UParser.ParseCallback() {
                    @Override
                    public void onSuccess(List<Channel> channels) {
                        rawM3uChannels.clear(); 
                        if (channels != null) {
                            rawM3uChannels.addAll(channels); 
                        }
                        m3uLoaded[0] = true;
                        checkCompletion.run();
                    }

                    @Override
                    public void onError(String error) {
                        List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("all_channels");
                        rawM3uChannels.clear();
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            rawM3uChannels.addAll(cachedChannels);
                        }
                        m3uLoaded[0] = true;
                        checkCompletion.run();
                    }
                });
            }
        }

        // 3. Load Embed Channels if enabled in settings
        if (SettingsConfig.getCurrentSettings().showEmbedChannels) {
            EmbedsParser embedsParser = new EmbedsParser(getContext());
            embedsParser.parseEmbedsFromUrl("https://channels.example/data/embeds.json", "embeds_channels", forceRefresh, new EmbedsParser.ParseCallback() {
                @Override
                public void onSuccess(List<Channel> channels) {
                    rawEmbedChannels.clear();
                    if (channels != null) {
                        rawEmbedChannels.addAll(channels);
                    }
                    embedsLoaded[0] = true;
                    checkCompletion.run();
                }

                @Override
                public void onError(String error) {
                    // If embeds fail, still try to use cache, but don't fail the whole operation
                    rawEmbedChannels.clear();
                    if (cacheManager != null) {
                        List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("embeds_channels");
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            rawEmbedChannels.addAll(cachedChannels);
                        }
                    }
                    embedsLoaded[0] = true;
                    checkCompletion.run();
                }
            });
        } else {
            // Cleared so that embeds from an earlier load are not merged after the setting has
            // been turned off.
            rawEmbedChannels.clear();
            embedsLoaded[0] = true;
            checkCompletion.run();
        }
    }

    private void combineAndDisplayChannels(boolean forceRefresh) {
        // Example: a non-forced load where both sources yield nothing calls loadChannels(true),
        // which clears the main cache and fetches again; on that forced pass this check is
        // skipped, so an empty result is shown rather than retried forever.
        if ((rawM3uChannels.isEmpty() && rawEmbedChannels.isEmpty()) && !forceRefresh) {
             loadChannels(true);
             return;
        }

        allChannels.clear();

        // Settings are read here rather than when the load starts, so flags fetched during
        // pull-to-refresh decide what is shown; with showAllChannels off and showEmbedChannels on,
        // only embed channels appear.
        if (SettingsConfig.getCurrentSettings().showAllChannels && rawM3uChannels != null) {
            allChannels.addAll(rawM3uChannels);
        }

        if (SettingsConfig.getCurrentSettings().showEmbedChannels && rawEmbedChannels != null) {
            allChannels.addAll(rawEmbedChannels);
        }
        
        // Reapplies the current search text, so the grid stays filtered after a reload.
        filterChannels(searchView.getQuery().toString());
    }
    
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            new MaterialAlertDialogBuilder(getContext())
                .setTitle("Refresh Channels")
                .setMessage("Do you want to refresh the Channels section? This will fetch the latest channels from the server.")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // Settings are reloaded before the channels so the merge uses the newest
                    // flags, and the forced load runs whether or not that fetch succeeds.
                    SettingsConfig.fetchSettingsFromGitHub(new SettingsConfig.SettingsCallback() {
                        @Override
                        public void onSuccess(SettingsConfig.SettingsData settingsData) {
                            loadChannels(true);
                        }
                        
                        @Override
                        public void onError(String error) {
                            loadChannels(true); // Still refresh with current settings
                        }
                    });
                })
                .setNegativeButton("No", (dialog, which) -> {
                    // The pull itself started the spinner, so declining or dismissing the dialog
                    // has to stop it here.
                    swipeRefreshLayout.setRefreshing(false);
                })
                .setOnCancelListener(dialog -> {
                    swipeRefreshLayout.setRefreshing(false);
                })
                .show();
        });
    }
}
