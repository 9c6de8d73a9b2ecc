/*
 * Shows channels as a horizontal strip in either a compact or a large layout, chosen once per
 * adapter. Each row has an icon, a name, a favorite heart and, in the large layout, the category.
 * Favorite state comes from a FavoritesManager created with this adapter; tapping the heart
 * toggles it and rebinds the row so icon and tint follow the new state. Tapping the row opens
 * VideoPlayerActivity with the channel as a Parcelable extra, launched through the trackClick
 * callback.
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

public class HorizontalChannelAdapter extends RecyclerView.Adapter<HorizontalChannelAdapter.ChannelViewHolder> {
    private Context context;
    private List<Channel> channels;
    private FavoritesManager favoritesManager;
    private boolean useLargeLayout;

    /**
     * The two-argument form always uses the compact layout.
     */
    public HorizontalChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.favoritesManager = new FavoritesManager(context);
        this.useLargeLayout = false;
    }

    public HorizontalChannelAdapter(Context context, List<Channel> channels, boolean useLargeLayout) {
        this.context = context;
        this.channels = channels;
        this.favoritesManager = new FavoritesManager(context);
        this.useLargeLayout = useLargeLayout;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row of one adapter uses the same layout, so no view type is needed.
        int layoutId = useLargeLayout ? R.layout.item_trending_channel : R.layout.item_horizontal_channel;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.textViewName.setText(channel.getName());

        // The category line is filled only in the large layout, only when that layout has the
        // view; a channel without a category empties it.
        if (useLargeLayout && holder.textViewCategory != null) {
            if (channel.getCategory() != null) {
                holder.textViewCategory.setText(channel.getCategory());
            } else {
                holder.textViewCategory.setText("");
            }
        }

        Glide.with(context)
                .load(channel.getIcon())
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.imageViewIcon);
                
        // The heart is set both ways on each bind, filled with the favorite color or outlined in
        // the secondary text color, because a recycled holder may still show another channel's
        // state.
        boolean isFavorite = favoritesManager.isFavorite(channel);
        if (isFavorite) {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
        } else {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_border);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.text_secondary));
        }
        
        holder.imageViewFavorite.setOnClickListener(v -> {
            // Toggles the state in the manager first, then rebinds the row so the next bind reads
            // and draws the new state.
            favoritesManager.toggleFavorite(channel);
            notifyItemChanged(position);
        });

        holder.itemView.setOnClickListener(v -> {
            UnityAdsManager.getInstance().trackClick(context, () -> {
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                // Uses the same "channel" extra key as the other adapters; the cast picks the
                // Parcelable overload of putExtra.
                intent.putExtra("channel", (Parcelable) channel);
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * textViewCategory is null when the inflated layout has no such view, which the bind checks
     * before use.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
        TextView textViewCategory;
        ImageView imageViewFavorite;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
            textViewCategory = itemView.findViewById(R.id.text_view_category);
            imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
        }
    }
}
