package com.valvolin.trailmark.activities;

import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.ChannelAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SearchView searchView;
    private ChannelAdapter channelAdapter;

    private List<Channel> allChannels;
    private List<Channel> filteredChannels;
    private String initialQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        TempDataManager dataManager = TempDataManager.getInstance();
        allChannels = dataManager.getTempChannels();
        initialQuery = getIntent().getStringExtra("search_query");

        // Start with empty list if no data
        if (allChannels == null) {
            allChannels = new ArrayList<>();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Search Results");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initializeViews();
        setupRecyclerView();
        setupSearchView();

        // If an initial query was passed, search with it immediately
        if (initialQuery != null && !initialQuery.isEmpty()) {
            searchView.setQuery(initialQuery, false); // Set query in search view, but don't submit yet
            filterChannels(initialQuery); // Perform the initial search
        } else {
            filterChannels(""); // Show all channels initially if no specific query
        }
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recycler_view_channels);
        searchView = findViewById(R.id.search_view);
        searchView.setQueryHint("Search channels..."); // Set initial hint
    }

    private void setupRecyclerView() {
        filteredChannels = new ArrayList<>();
        channelAdapter = new ChannelAdapter(this, filteredChannels);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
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
                if (channel.getName().toLowerCase().contains(query.toLowerCase()) ||
                    (channel.getCategory() != null && channel.getCategory().toLowerCase().contains(query.toLowerCase()))) {
                    filteredChannels.add(channel);
                }
            }
        }
        channelAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen recreated after a rotation still needs the handed-over channels.
        if (isFinishing()) TempDataManager.getInstance().clearData();
    }
}
