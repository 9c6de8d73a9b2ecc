/*
 * Shows an alphabetical, searchable, pull-to-refresh list of countries loaded through the
 * SharedDataManager singleton. onCreateView obtains the manager, builds the views and the adapter,
 * and then starts a load. Each result fills allCountries, is sorted by name, and is filtered by
 * the current search text into filteredCountries, the list the adapter displays. Pull-to-refresh
 * asks for confirmation and then forces a load that first calls clearCache on the manager. An
 * empty or null result from a non-forced load triggers one forced retry.
 */
package com.valvolin.trailmark.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.CountryItemAdapter;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.ChannelCacheManager;
import com.valvolin.trailmark.utils.M3UParser;
import com.valvolin.trailmark.utils.SharedDataManager;

import java.util.ArrayList;
import java.util.List;

public class CountriesFragment extends Fragment {
    private RecyclerView recyclerView;
    private CountryItemAdapter countryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    /**
     * Full sorted set from the latest load; only copied or filtered into filteredCountries, never
     * shown directly.
     */
    private List<Country> allCountries;
    /**
     * The instance handed to the adapter, so it is always cleared and refilled in place.
     */
    private List<Country> filteredCountries;
    private M3UParser m3uParser;
    private ChannelCacheManager cacheManager;
    private SharedDataManager sharedDataManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countries, container, false);
        
        m3uParser = new M3UParser();
        cacheManager = new ChannelCacheManager(getContext());
        // The manager must exist before loadChannels at the end of this method calls loadCountries
        // on it.
        sharedDataManager = SharedDataManager.getInstance(getContext());
        
        initViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();
        loadChannels();
        
        return view;
    }
    
    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_countries);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);
    }
    
    private void setupRecyclerView() {
        // The lists are created here rather than in initViews, so setupRecyclerView must run
        // before anything filters or loads.
        allCountries = new ArrayList<>();
        filteredCountries = new ArrayList<>();
        countryAdapter = new CountryItemAdapter(getContext(), filteredCountries);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(countryAdapter);
    }
    
    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; the list is
                // already filtered as the text changes.
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                filterCountries(newText);
                return true;
            }
        });
    }
    
    private void setupSwipeRefresh() {
        // The pull starts the spinner; "No" or dismissing the dialog stops it, while "Yes" leaves
        // it running until a load callback stops it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            new MaterialAlertDialogBuilder(getContext())
                .setTitle("Refresh Countries")
                .setMessage("Do you want to refresh the Countries section? This will fetch the latest channels from the server.")
                .setPositiveButton("Yes", (dialog, which) -> {
                    loadChannels(true);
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
    
    private void loadChannels() {
        // On first load, don't force a refresh.
        loadChannels(false);
    }
    
    private void loadChannels(boolean forceRefresh) {
        // The spinner stays on until the success or error callback turns it off.
        swipeRefreshLayout.setRefreshing(true);
        
        // If this is a force refresh (e.g., from pull-to-refresh), clear the central cache first.
        if (forceRefresh && sharedDataManager != null) {
            sharedDataManager.clearCache();
        }
        
        // Use SharedDataManager to load countries
        sharedDataManager.loadCountries(new SharedDataManager.DataLoadCallback() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                // Not used for countries
            }
            
            @Override
            public void onCountriesLoaded(List<Country> countries) {
                // A callback that arrives after the screen is gone returns here, because
                // runOnUiThread needs the activity.
                if (getActivity() == null) return;

                // If no countries were returned and this load was not forced, trigger a new forced load.
                if ((countries == null || countries.isEmpty()) && !forceRefresh) {
                    loadChannels(true);
                    return;
                }
                
                getActivity().runOnUiThread(() -> {
                    // Add the newly loaded countries to the list
                    allCountries.clear();
                    if (countries != null) {
                        allCountries.addAll(countries);
                    }
                    
                    // Sort countries alphabetically
                    allCountries.sort((c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()));

                    // The sort above ignores case, so "algeria" comes before "Brazil"; filtering
                    // after sorting keeps that order while reapplying the current search text.
                    filterCountries(searchView.getQuery().toString());
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
            
            @Override
            public void onError(String error) {
                // On error the rows already shown stay as they were; only the spinner stops.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        swipeRefreshLayout.setRefreshing(false);
                    });
                }
            }
        }, forceRefresh);
    }
    
    private void filterCountries(String query) {
        filteredCountries.clear();
        
        // An empty query shows every country; otherwise the lowercased query is computed once and
        // matched as a substring, so "land" keeps "Finland" and "Iceland".
        if (query.isEmpty()) {
            filteredCountries.addAll(allCountries);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (Country country : allCountries) {
                if (country.getName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredCountries.add(country);
                }
            }
        }
        
        // A full refresh, since the whole list content was replaced.
        countryAdapter.notifyDataSetChanged();
    }

    /**
     * Scrolls the countries list to show the item matching the given country name, if found.
     */
    public void scrollToCountry(String countryName) {
        // Both fields are null until onCreateView has run, so an early call does nothing.
        if (allCountries == null || countryAdapter == null) return;

        // The first exact, case-sensitive name match among the shown (filtered) rows wins. With no
        // match the list does not move.
        for (int i = 0; i < filteredCountries.size(); i++) {
            if (filteredCountries.get(i).getName().equals(countryName)) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }
}
