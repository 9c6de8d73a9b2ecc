/*
 * Shows the streams of one category passed in through TempDataManager, sorted by status, with a
 * search box that filters them by name. onCreate reads the category name and channel list, sorts
 * the list in place, sets the title, wires the views and calls filterStreams("") to fill the
 * screen. The adapter holds the filteredStreams list object itself, and filterStreams clears and
 * refills that same list before notifying it.
 */
package com.valvolin.trailmark.activities;

import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.LiveStreamAdapter;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveCategoryChannelsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SearchView searchView;
    private LiveStreamAdapter adapter;

    private List<Channel> allStreams;
    /**
     * Shared by reference with LiveStreamAdapter, so it must be refilled, never reassigned.
     */
    private List<Channel> filteredStreams;
    private String categoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_category_channels);

        TempDataManager dataManager = TempDataManager.getInstance();
        categoryName = dataManager.getTempCategoryName();
        // Collections.sort below reorders whatever list is returned here, in place.
        allStreams = dataManager.getTempChannels();
        
        if (allStreams == null) {
            allStreams = new ArrayList<>();
        }

        // Sort streams by status (Live first, Upcoming second, Finished third)
        Collections.sort(allStreams, new Comparator<Channel>() {
            // Case-insensitive mapping: live 1, upcoming 2, finished 3, null or anything else 4.
            // Statuses "Finished", null and "LIVE" sort as LIVE, Finished, null, and equal
            // priorities keep their order because the sort is stable.
            private int getPriority(String status) {
                if (status == null) return 4;
                String s = status.toLowerCase();
                if (s.equals("live")) return 1;
                if (s.equals("upcoming")) return 2;
                if (s.equals("finished")) return 3;
                return 4;
            }

            @Override
            public int compare(Channel c1, Channel c2) {
                return Integer.compare(getPriority(c1.getStatus()), getPriority(c2.getStatus()));
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(categoryName + " Streams");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initializeViews();
        setupRecyclerView();
        setupSearchView();

        // An empty query copies every stream, so the full sorted list shows at start.
        filterStreams("");
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recycler_view_live_streams);
        searchView = findViewById(R.id.search_view);
        searchView.setQueryHint("Search streams in " + categoryName + "...");
    }

    private void setupRecyclerView() {
        filteredStreams = new ArrayList<>();
        adapter = new LiveStreamAdapter(this, filteredStreams);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and each keystroke filter; returning true marks the event handled.
                filterStreams(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterStreams(newText);
                return true;
            }
        });
    }

    private void filterStreams(String query) {
        filteredStreams.clear();
        // Matching is a case-insensitive substring test on the name, so "news" matches "World
        // NEWS"; results keep the sorted order of allStreams.
        if (query.isEmpty()) {
            filteredStreams.addAll(allStreams);
        } else {
            for (Channel channel : allStreams) {
                if (channel.getName().toLowerCase().contains(query.toLowerCase())) {
                    filteredStreams.add(channel);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
