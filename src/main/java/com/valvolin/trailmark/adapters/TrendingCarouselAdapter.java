/*
 * Shows channels in a horizontal carousel that appears endless: with two or more channels it
 * reports Integer.MAX_VALUE items and maps each position to a channel by modulo over at most the
 * first 20 channels. getCenterPosition gives a start position in the middle of that range, leaving
 * room to scroll both ways. getRealPosition and getAdapterPosition convert between adapter
 * positions and channel indices using the same cap and modulo. Each card shows a name, an optional
 * category, a rounded icon via Glide and a heart that reflects FavoritesManager state. Tapping the
 * heart toggles that state and rebinds the card, while tapping the card goes through
 * UnityAdsManager.trackClick before opening VideoPlayerActivity.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.List;

/**
 * Infinite Carousel Adapter for Trending Channels
 * Maps positions onto the channel list with modulo to create an infinite scroll effect
 */
public class TrendingCarouselAdapter extends RecyclerView.Adapter<TrendingCarouselAdapter.CarouselViewHolder> {

    private static final int BUFFER_SIZE = 3;
    private Context context;
    private List<Channel> channels;
    /**
     * Created once per adapter from the context and queried on every bind.
     */
    private FavoritesManager favoritesManager;

    public TrendingCarouselAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.favoritesManager = new FavoritesManager(context);
    }

    @Override
    public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_trending_carousel, parent, false);
        return new CarouselViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CarouselViewHolder holder, int position) {
        // Get the actual channel using modulo for infinite scroll
        Channel channel = getChannelAtPosition(position);
        // Null comes back for a null or empty list, and getItemCount already reports such a list
        // as zero items.
        if (channel == null) return;

        holder.textViewName.setText(channel.getName());

        // Show category if available
        if (channel.getCategory() != null) {
            holder.textViewCategory.setText(channel.getCategory());
            holder.textViewCategory.setVisibility(View.VISIBLE);
        } else {
            holder.textViewCategory.setVisibility(View.GONE);
        }

        // Load channel icon with Glide
        RequestOptions requestOptions = new RequestOptions()
                .transform(new RoundedCorners(24))
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder);

        Glide.with(context)
                .load(channel.getIcon())
                .apply(requestOptions)
                .into(holder.imageViewIcon);

        // Set favorite state
        boolean isFavorite = favoritesManager.isFavorite(channel);
        if (isFavorite) {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
        } else {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_border);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.text_secondary));
        }

        // Toggle favorite on heart click
        holder.imageViewFavorite.setOnClickListener(v -> {
            favoritesManager.toggleFavorite(channel);
            // Rebinds this position so the heart is redrawn from the updated state; the position
            // is the one captured at bind time.
            notifyItemChanged(position);
        });

        // Open video player on card click, going through the ad manager first
        holder.itemView.setOnClickListener(v -> {
            // The player opens from the callback passed to trackClick, so it runs only when that
            // manager invokes the callback.
            UnityAdsManager.getInstance()
                .trackClick(context, () -> {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    // The cast selects the Parcelable overload of putExtra; if Channel did not
                    // implement Parcelable, it would throw ClassCastException here.
                    intent.putExtra("channel", (Parcelable) channel);
                    context.startActivity(intent);
                });
        });
    }

    @Override
    public int getItemCount() {
        // Return a huge count for infinite scroll effect
        if (channels == null || channels.isEmpty()) return 0;
        // A single channel gives one item, so that channel is not repeated endlessly.
        if (channels.size() == 1) return 1;
        // Positions are mapped back through modulo, and the centre start leaves about a billion
        // items in each direction.
        return Integer.MAX_VALUE; // Effectively infinite
    }

    /**
     * Get channel at position using modulo arithmetic
     * This creates the infinite loop effect
     */
    private Channel getChannelAtPosition(int position) {
        if (channels == null || channels.isEmpty()) return null;

        // Only the first 20 channels take part in the cycle, so with 25 channels, indices 20 to 24
        // are never shown; with 20 channels, position 1073741825 maps to 1073741825 % 20 = 5.
        int actualChannelCount = Math.min(channels.size(), 20);
        if (actualChannelCount == 1) return channels.get(0);

        int realPosition = position % actualChannelCount;
        return channels.get(realPosition);
    }

    /**
     * Get channel index for an adapter position
     */
    public int getRealPosition(int adapterPosition) {
        // Uses the same cap and modulo as getChannelAtPosition, so the index returned is the
        // channel that position displays.
        int actualChannelCount = Math.min(channels.size(), 20);
        if (actualChannelCount <= 1) return 0;
        return adapterPosition % actualChannelCount;
    }

    /**
     * Get adapter position from real position
     */
    public int getAdapterPosition(int realPosition) {
        int actualChannelCount = Math.min(channels.size(), 20);
        if (actualChannelCount <= 1) return 0;

        // Calculate center position for infinite scroll
        int center = (Integer.MAX_VALUE / 2) / actualChannelCount * actualChannelCount;
        // realPosition is expected to be below the capped count; a larger value wraps to
        // realPosition % count when bound.
        return center + realPosition;
    }

    /**
     * Get initial scroll position (middle of infinite range)
     */
    public int getCenterPosition() {
        int actualChannelCount = Math.min(channels.size(), 20);
        if (actualChannelCount <= 1) return 0;
        // This is the same centre as getAdapterPosition, so starting here shows channel 0.
        return (Integer.MAX_VALUE / 2) / actualChannelCount * actualChannelCount;
    }

    /**
     * Caches the card's four views once per inflation, so each bind only sets their contents.
     */
    static class CarouselViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
        TextView textViewCategory;
        ImageView imageViewFavorite;

        CarouselViewHolder(View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
            textViewCategory = itemView.findViewById(R.id.text_view_category);
            imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
        }
    }
}
