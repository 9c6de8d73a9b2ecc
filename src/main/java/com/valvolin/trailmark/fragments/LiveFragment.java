/*
 * Shows live streams grouped into categories in a searchable list with pull-to-refresh.
 * onCreateView wires the views and then starts a load. LiveStreamsManager returns a flat channel
 * list, and the success callback groups it by category name into allCategories on the UI thread.
 * filterStreams then copies the matching categories into filteredCategories, the list given to the
 * adapter, so the shown list follows the current search text both while the user types and after
 * each reload. A refresh swipe reloads with forceRefresh set.
 */
package com.valvolin.trailmark.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.CategoryItemAdapter;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.LiveStreamsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveFragment extends Fragment
{

    private RecyclerView recyclerView;

    private CategoryItemAdapter categoryAdapter;
    /**
     * Every category from the last successful load. It is replaced only on success, so an error
     * leaves the previous data and the current filter in place.
     */
    private List<Category> allCategories;
    /**
     * The subset of allCategories that matches the search text. This same list object is handed to
     * the adapter in setupRecyclerView, so it is cleared and refilled in place and never
     * reassigned.
     */
    private List<Category> filteredCategories;

    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;

    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_live, container, false);

        // initializeViews must run first because the setup steps and loadLiveStreams use the views
        // and lists it creates. Loading comes last so the listeners are attached before any result
        // can arrive.
        initializeViews(view);
        setupRecyclerView();
        setupSearchView();
        setupSwipeRefresh();
        loadLiveStreams(false);

        return view;
    }

    private void initializeViews(View view)
    {
        recyclerView = view.findViewById(R.id.recycler_view_live);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        searchView = view.findViewById(R.id.search_view);
        progressBar = view.findViewById(R.id.progress_bar_live);

        searchView.setQueryHint("Search live categories...");

        // The lists are created here, before setupRecyclerView hands filteredCategories to the
        // adapter.
        allCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();
    }

    private void setupRecyclerView()
    {

        categoryAdapter = new CategoryItemAdapter(getContext(), filteredCategories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(categoryAdapter);
    }

    private void setupSearchView()
    {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                filterStreams(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                filterStreams(newText);
                return true;
            }
        });
    }

    /**
     * Keeps categories whose name contains the query, ignoring case, so the query "spo" keeps a
     * category named "Sports". An empty query copies every category. The whole adapter is then
     * refreshed, because the list contents may change entirely.
     */
    private void filterStreams(String query)
    {
        filteredCategories.clear();

        if (query.isEmpty())
        {
            filteredCategories.addAll(allCategories);
        }
        else
        {
            for (Category category : allCategories)
            {
                if (category.getName().toLowerCase().contains(query.toLowerCase()))
                {
                    filteredCategories.add(category);
                }
            }
        }

        categoryAdapter.notifyDataSetChanged();
    }

    private void setupSwipeRefresh()
    {
        swipeRefreshLayout.setOnRefreshListener(() -> loadLiveStreams(true));
    }

    private void loadLiveStreams(boolean forceRefresh)
    {
        // The progress bar appears only on the first load. Once categories exist, a reload keeps
        // them visible and relies on the swipe indicator instead.
        if (allCategories.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        if (forceRefresh) {
            // Keeps the swipe indicator on until one of the callbacks below turns it off.
            swipeRefreshLayout.setRefreshing(true);
        }

        LiveStreamsManager.getInstance(getContext()).fetchLiveStreams(forceRefresh, new LiveStreamsManager.LiveStreamsCallback()
        {
            @Override
            public void onSuccess(List<Channel> streams)
            {
                // The result is dropped when the fragment is no longer attached to an activity.
                // runOnUiThread is used because views may be touched only on the main thread, and
                // the callback may arrive on another thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // We convert the flat list into grouped categories here
                        Map<String, List<Channel>> groupedMap = new HashMap<>();
                        
                        for (Channel channel : streams) {
                            String catName = channel.getCategory();
                            // Channels with a null or empty category are gathered under "Live", so
                            // none is left out of the grouping.
                            if (catName == null || catName.isEmpty()) catName = "Live";
                            if (!groupedMap.containsKey(catName)) {
                                groupedMap.put(catName, new ArrayList<>());
                            }
                            groupedMap.get(catName).add(channel);
                        }

                        allCategories.clear();
                        // Creates one Category per distinct name, in HashMap iteration order,
                        // which is unspecified and may differ between loads.
                        for (Map.Entry<String, List<Channel>> entry : groupedMap.entrySet()) {
                            allCategories.add(new Category(entry.getKey(), entry.getValue(), true));
                        }

                        // Reapplying the current query keeps the search in effect across reloads,
                        // for example after a pull-to-refresh while text is still in the search
                        // box.
                        filterStreams(searchView.getQuery().toString());
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }

            @Override
            public void onError(String error)
            {
                // On failure both loading indicators are cleared and allCategories is left
                // untouched, so whatever was shown stays on screen.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        Toast.makeText(getContext(), "Failed to load live streams", Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            }
        });
    }
}
