/*
 * Shows at most ten favourite channels in a horizontal row, each with icon, name and a heart that
 * is always filled. Tapping the heart removes the channel from FavoritesManager and from the list
 * given to the constructor. The adapter edits that same list object, so the caller sees the
 * removal too. Tapping the cell runs UnityAdsManager.trackClick and starts VideoPlayerActivity
 * only from its callback, with the channel as a Parcelable extra.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.List;

public class HorizontalFavoritesAdapter extends RecyclerView.Adapter<HorizontalFavoritesAdapter.FavoritesViewHolder> {

    private Context context;
    /**
     * Shared with the caller and changed in place by the heart's click handler; positions index
     * straight into it.
     */
    private List<Channel> favoriteChannels;
    private FavoritesManager favoritesManager;

    public HorizontalFavoritesAdapter(Context context, List<Channel> favoriteChannels) {
        this.context = context;
        this.favoriteChannels = favoriteChannels;
        // Each adapter builds its own FavoritesManager from the given context.
        this.favoritesManager = new FavoritesManager(context);
    }

    @NonNull
    @Override
    public FavoritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_horizontal_channel, parent, false);
        return new FavoritesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoritesViewHolder holder, int position) {
        Channel channel = favoriteChannels.get(position);

        holder.textViewName.setText(channel.getName());

        Glide.with(context)
                .load(channel.getIcon())
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.imageViewIcon);

        // Favorites screen: Heart is always red (filled), click removes it
        holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
        holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
        // The channel is removed from the stored favourites and from this adapter's list. With more
        // than 10, the next favourite moves into the last cell, so that cell counts as inserted.
        // notifyItemRangeChanged rebinds the items after it, so each listener captures its new
        // position. After removing item 2 of 6, items 2 to 4 are rebound.
        holder.imageViewFavorite.setOnClickListener(v -> {
            // The store is updated before the list, so both agree once the notify calls redraw the
            // row.
            favoritesManager.removeFromFavorites(channel);
            favoriteChannels.remove(position);
            notifyItemRemoved(position);
            if (favoriteChannels.size() >= 10) notifyItemInserted(9);
            notifyItemRangeChanged(position, favoriteChannels.size());
        });

        holder.itemView.setOnClickListener(v -> {
            // The player is started inside the callback, so nothing opens until trackClick runs
            // it.
            UnityAdsManager.getInstance().trackClick(context, () -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                // The cast makes Channel's Parcelable form the extra; a Channel that is not
                // Parcelable would throw here at click time.
                intent.putExtra("channel", (Parcelable) channel);
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        // A longer list keeps its extra favourites, but only the first ten get cells.
        return Math.min(favoriteChannels.size(), 10);
    }

    /**
     * Caches the icon, name and heart views of one inflated cell.
     */
    public static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
        ImageView imageViewFavorite;

        public FavoritesViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
            imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
        }
    }
}
