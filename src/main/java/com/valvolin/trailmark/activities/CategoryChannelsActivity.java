/*
 * Shows the channels that the previous screen stored in the TempDataManager singleton, filtered as
 * the user types. onCreate reads the group name through groupName, which a subclass can override,
 * then sets up the views, the grid and the search listener in that order. It finally fills the
 * grid by filtering with an empty query. allChannels is the full stored list and is never changed
 * here. filteredChannels is the one list the adapter holds, so each filter clears and refills it
 * in place and then notifies the adapter.
 */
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

/**
 * One category's channels in a grid of three, with a search by name or category. The category and
 * channels come from TempDataManager rather than the launching intent.
 */
public class CategoryChannelsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SearchView searchView;
    private ChannelAdapter channelAdapter;

    private List<Channel> allChannels;
    private List<Channel> filteredChannels;
    private String categoryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_channels);

        // Has to be read before initializeViews, which puts the name into the search hint.
        categoryName = groupName();
        allChannels = TempDataManager.getInstance().getTempChannels();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(categoryName);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initializeViews();
        setupRecyclerView();
        setupSearchView();

        // An empty query copies every channel in, so the grid starts full.
        filterChannels("");
    }

    /** The handed-over group's name: a category here, a country in CountryChannelsActivity. */
    protected String groupName() {
        return TempDataManager.getInstance().getTempCategoryName();
    }

    private void initializeViews() {
        recyclerView = findViewById(R.id.recycler_view_channels);
        searchView = findViewById(R.id.search_view);
        searchView.setQueryHint("Search channels in " + categoryName + "...");
    }

    private void setupRecyclerView() {
        // The adapter keeps this same list object, so filterChannels has to mutate it; assigning a
        // new list would leave the grid showing the old one.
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

    /**
     * Case-insensitive substring match on name or category. For example, with the query "sp", a
     * channel named "News" in category "Sports" is kept. Only the category is checked for null;
     * the name is expected to be set.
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

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like back, returning to whichever screen opened this one rather than to a fixed
        // parent.
        onBackPressed();
        return true;
    }
}
