/*
 * Shows at most ten channels from the given list in a horizontal row, each with icon, name and a
 * heart that reflects FavoritesManager. Tapping the heart toggles the favourite and repaints only
 * that heart from the new state. The adapter is not notified, so the list and the other cells stay
 * as they are. Tapping the cell runs UnityAdsManager.trackClick and starts VideoPlayerActivity
 * from its callback, with the channel as a Parcelable extra.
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

public class HorizontalRecentChannelsAdapter extends RecyclerView.Adapter<HorizontalRecentChannelsAdapter.RecentChannelsViewHolder> {

    private Context context;
    private List<Channel> recentChannels;
    /**
     * Its own FavoritesManager, read on every bind and every heart tap.
     */
    private FavoritesManager favoritesManager;

    public HorizontalRecentChannelsAdapter(Context context, List<Channel> recentChannels) {
        this.context = context;
        this.recentChannels = recentChannels;
        this.favoritesManager = new FavoritesManager(context);
    }

    @NonNull
    @Override
    public RecentChannelsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_horizontal_channel, parent, false);
        return new RecentChannelsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentChannelsViewHolder holder, int position) {
        Channel channel = recentChannels.get(position);

        holder.textViewName.setText(channel.getName());

        Glide.with(context)
                .load(channel.getIcon())
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.imageViewIcon);

        // Update favorite icon based on favoritesManager
        if (favoritesManager.isFavorite(channel)) {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
        } else {
            // Both drawable and tint are set in each branch because a recycled holder keeps the
            // previous channel's heart and colour.
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_border);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(android.R.color.white));
        }

        holder.imageViewFavorite.setOnClickListener(v -> {
            // After toggling, the state is read back from FavoritesManager rather than flipped
            // locally, so the heart shows what the store now reports.
            favoritesManager.toggleFavorite(channel);
            if (favoritesManager.isFavorite(channel)) {
                // Only this holder's view is changed; the same channel in another visible row
                // keeps its old heart until it is rebound.
                holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
                holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
            } else {
                holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_border);
                holder.imageViewFavorite.setColorFilter(context.getResources().getColor(android.R.color.white));
            }
        });

        holder.itemView.setOnClickListener(v -> {
            // The channel is sent to VideoPlayerActivity only once trackClick invokes the
            // callback.
            UnityAdsManager.getInstance().trackClick(context, () -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("channel", (Parcelable) channel);
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        // Cells stop at ten even if the list is longer.
        return Math.min(recentChannels.size(), 10);
    }

    /**
     * Caches the icon, name and heart views of one inflated cell.
     */
    public static class RecentChannelsViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
        ImageView imageViewFavorite;

        public RecentChannelsViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
            imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
        }
    }

}
