/*
 * Renders a vertical list of home rows, each with a title, a "See all" link and a nested
 * horizontal RecyclerView of MediaCardAdapter cards. All nested lists share one RecycledViewPool,
 * so card views can be reused across rows. "See all" acts only when the context is MainActivity:
 * it decides from the row title whether the row is TV or movies, writes a pending genre field on
 * the activity, then selects the matching bottom navigation tab. The field is written before the
 * tab changes, so it is already set when the selection is handled.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.MainActivity;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.models.HomeRow;

import java.util.List;

/**
 * Adapter for displaying horizontal rows of media items
 */
public class MediaRowAdapter extends RecyclerView.Adapter<MediaRowAdapter.ViewHolder> {

    private Context context;
    private List<HomeRow> rows;
    /**
     * One pool serves every row, so a card holder released by one row can be bound in another;
     * this works because every row uses the same card adapter type.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public MediaRowAdapter(Context context, List<HomeRow> rows) {
        this.context = context;
        this.rows = rows;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HomeRow row = rows.get(position);

        holder.textViewTitle.setText(row.getTitle());

        // "See all": navigate to the matching bottom navigation tab
        holder.textViewSeeAll.setOnClickListener(v -> {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                // Matching uses substrings of the lower-cased title, so "Shows" or "Now Airing"
                // marks a TV row; the TV test runs before any genre test, so "Sci-Fi Shows" goes
                // to the TV tab with no genre.
                String titleLower = row.getTitle().toLowerCase();
                boolean isTVRow = titleLower.contains("tv") || titleLower.contains("show") || titleLower.contains("airing");
                if (isTVRow) {
                    // TV row: reset TV genre and go to TV tab
                    mainActivity.pendingTVGenreId = -1;
                    mainActivity.getBottomNavigationView().setSelectedItemId(R.id.nav_tvshows);
                } else {
                    // Movie row: set genre filter and go to Movies tab
                    int genreId = -1;
                    // The first match wins in this order, so "Action Comedy" gives 28, and a title
                    // matching none keeps -1; these IDs agree with the movie table in
                    // MediaCardAdapter.getGenreName.
                    if (titleLower.contains("horror"))       genreId = 27;
                    else if (titleLower.contains("action"))  genreId = 28;
                    else if (titleLower.contains("comedy"))  genreId = 35;
                    else if (titleLower.contains("sci-fi") || titleLower.contains("science fiction")) genreId = 878;
                    else if (titleLower.contains("documentaries") || titleLower.contains("documentary")) genreId = 99;
                    mainActivity.pendingMovieGenreId = genreId;
                    mainActivity.getBottomNavigationView().setSelectedItemId(R.id.nav_movies);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recyclerViewItems.getContext(), RecyclerView.HORIZONTAL, false);
        // Lets the layout manager prefetch the whole row when it first nears the screen, rather
        // than RecyclerView's small default count for nested lists.
        layoutManager.setInitialPrefetchItemCount(row.getItems().size()); 

        // A new card adapter and layout manager are built on every bind, so a recycled row holder
        // always shows its current row's items.
        MediaCardAdapter cardAdapter = new MediaCardAdapter(context, row.getItems());
        holder.recyclerViewItems.setLayoutManager(layoutManager);
        holder.recyclerViewItems.setAdapter(cardAdapter);
        holder.recyclerViewItems.setRecycledViewPool(viewPool);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewSeeAll;
        RecyclerView recyclerViewItems;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewTitle      = itemView.findViewById(R.id.text_view_row_title);
            textViewSeeAll     = itemView.findViewById(R.id.text_view_see_all);
            recyclerViewItems  = itemView.findViewById(R.id.recycler_view_row_items);
        }
    }
}
