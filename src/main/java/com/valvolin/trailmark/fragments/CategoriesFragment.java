/*
 * Shows a searchable, pull-to-refresh list of categories loaded through the SharedDataManager
 * singleton. onCreateView wires the views, adapter, search and refresh in that order and then
 * starts a load. Each result fills allCategories, and each load or keystroke rebuilds
 * filteredCategories, the list the adapter was built with. Pull-to-refresh asks for confirmation
 * before a forced load that first calls clearCache on the manager. A non-forced load that returns
 * an empty or null list is retried once as a forced load, and an empty forced result is shown as
 * an empty list.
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
import com.valvolin.trailmark.adapters.CategoryItemAdapter;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.ChannelCacheManager;
import com.valvolin.trailmark.utils.SharedDataManager;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment {
    private RecyclerView recyclerView;
    private CategoryItemAdapter categoryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    /**
     * Full set from the latest load; it is never given to the adapter, only copied or filtered
     * into filteredCategories.
     */
    private List<Category> allCategories;
    /**
     * Rows the adapter displays; this is the same instance handed to the adapter at setup, so it
     * is only cleared and refilled in place, never reassigned.
     */
    private List<Category> filteredCategories;
    private ChannelCacheManager cacheManager;
    private SharedDataManager sharedDataManager;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        
        // Obtained before loadChannels runs at the end of this method, because loadChannels calls
        // loadCategories on it.
        sharedDataManager = SharedDataManager.getInstance(getContext());
        
        // Order matters: initializeViews creates the lists before setupRecyclerView hands
        // filteredCategories to the adapter, and the adapter must exist before loadChannels can
        // reach filterCategories.
        initializeViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();
        loadChannels();
        
        return view;
    }
    
    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view_categories);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint("Search categories...");
        cacheManager = new ChannelCacheManager(getContext());
        
        allCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();
    }
    
    private void setupRecyclerView() {
        categoryAdapter = new CategoryItemAdapter(getContext(), filteredCategories);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(categoryAdapter);
    }
    
    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterCategories(query);
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                filterCategories(newText);
                return true;
            }
        });
    }
    
    private void filterCategories(String query) {
        filteredCategories.clear();
        
        // An empty query shows every category; otherwise a case-insensitive substring match is
        // used, so "spo" keeps both "Sports" and "eSports".
        if (query.isEmpty()) {
            filteredCategories.addAll(allCategories);
        } else {
            for (Category category : allCategories) {
                if (category.getName().toLowerCase().contains(query.toLowerCase())) {
                    filteredCategories.add(category);
                }
            }
        }
        
        // A full refresh is used because the whole list content was replaced.
        categoryAdapter.notifyDataSetChanged();
    }
    
    private void loadChannels() {
        // On first load, don't force a refresh.
        loadChannels(false);
    }
    
    private void setupSwipeRefresh() {
        // The layout starts its spinner when the user pulls; "No" or dismissing the dialog stops
        // it here, while "Yes" leaves it running until a load callback stops it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            new MaterialAlertDialogBuilder(getContext())
                .setTitle("Refresh Categories")
                .setMessage("Do you want to refresh the Categories section? This will fetch the latest channels from the server.")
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
    
    private void loadChannels(boolean forceRefresh) {
        // Check if fragment is still attached
        if (!isAdded() || getContext() == null) {
            return;
        }
        
        swipeRefreshLayout.setRefreshing(true);
        
        // If this is a force refresh (e.g., from pull-to-refresh), clear the central cache first.
        if (forceRefresh && sharedDataManager != null) {
            sharedDataManager.clearCache();
        }
        
        // Use SharedDataManager to load categories
        sharedDataManager.loadCategories(new SharedDataManager.DataLoadCallback() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                // Check if fragment is still attached and activity exists
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                
                // If no categories were returned and this load was not forced, trigger a new forced load.
                if ((categories == null || categories.isEmpty()) && !forceRefresh) {
                    loadChannels(true);
                    return;
                }
                
                // The list change and adapter notification are posted to the UI thread, since this
                // code does not fix which thread the callback runs on.
                getActivity().runOnUiThread(() -> {
                    // Add the newly loaded categories to the list
                    allCategories.clear();
                    if (categories != null) {
                        allCategories.addAll(categories);
                    }
                    
                    // Reapplies whatever is typed in the search box, so a refresh keeps the user's
                    // current filter.
                    filterCategories(searchView.getQuery().toString());
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
            
            @Override
            public void onCountriesLoaded(List<Country> countries) {
                // Not used for categories
            }
            
            @Override
            public void onError(String error) {
                // Check if fragment is still attached
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    // On failure the rows already shown stay as they were; only the spinner is
                    // stopped.
                    swipeRefreshLayout.setRefreshing(false);
                });
            }
        }, forceRefresh);
    }

    /**
     * Scrolls the categories list to show a category matching the given name, if found.
     */
    public void scrollToCategory(String categoryName) {
        // Both fields are null until onCreateView has run, so a call before the view exists does
        // nothing.
        if (allCategories == null || categoryAdapter == null) return;
        
        // The first exact, case-sensitive name match among the shown (filtered) rows wins. With no
        // match the list does not move.
        for (int i = 0; i < filteredCategories.size(); i++) {
            if (filteredCategories.get(i).getName().equals(categoryName)) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }
}
