package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.StreamSnifferActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.activities.WebViewPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    private Context context;
    private List<Channel> channels;
    private FavoritesManager favoritesManager;
    private Set<String> failedImageUrls = new HashSet<>();

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        this.favoritesManager = new FavoritesManager(context);
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);

        holder.textViewName.setText(channel.getName());
        holder.textViewFallbackLogo.setText(channel.getName());

        boolean isPremium = "premium".equalsIgnoreCase(channel.getCategory());

        // Reset visibilities based on premium status and icon presence
        holder.textViewFallbackLogo.setVisibility(View.GONE);

        if (channel.getIcon() == null || channel.getIcon().isEmpty() || (isPremium && failedImageUrls.contains(channel.getIcon()))) {
            holder.imageViewIcon.setVisibility(View.GONE);
            if (isPremium) {
                holder.textViewFallbackLogo.setVisibility(View.VISIBLE);
            }
            Glide.with(context).clear(holder.imageViewIcon);
        } else {
            holder.imageViewIcon.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(channel.getIcon())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (isPremium) {
                                failedImageUrls.add(channel.getIcon());
                            }
                            holder.imageViewIcon.post(() -> {
                                holder.imageViewIcon.setVisibility(View.GONE);
                                if (isPremium) {
                                    holder.textViewFallbackLogo.setVisibility(View.VISIBLE);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.imageViewIcon.setVisibility(View.VISIBLE);
                            holder.textViewFallbackLogo.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.imageViewIcon);
        }

        // Set favorite icon
        boolean isFavorite = favoritesManager.isFavorite(channel);
        if (isFavorite) {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_filled);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.netflix_red));
        } else {
            holder.imageViewFavorite.setImageResource(R.drawable.ic_favorite_border);
            holder.imageViewFavorite.setColorFilter(context.getResources().getColor(R.color.text_secondary));
        }

        // Favorite click listener
        holder.imageViewFavorite.setOnClickListener(v -> {
            favoritesManager.toggleFavorite(channel);
            notifyItemChanged(position);
        });

        // Channel click - use Unity Ads, then pick the player for the URL
        holder.itemView.setOnClickListener(v -> {
            UnityAdsManager.getInstance().trackClick(context, () -> {
                Intent intent;
                String url = channel.getUrl();

                if ("premium".equalsIgnoreCase(channel.getCategory())) {
                    if (url != null && (url.contains("cdnlivetv.tv") && !url.contains(".m3u8"))) {
                        intent = new Intent(context, StreamSnifferActivity.class);
                    } else if (url != null && (url.contains("<iframe") || url.contains("embed"))) {
                        intent = new Intent(context, WebViewPlayerActivity.class);
                    } else {
                        intent = new Intent(context, VideoPlayerActivity.class);
                    }
                } else {
                    // Non-premium channels check for embeds first
                    if (url != null && (url.contains("<iframe") || url.contains("embed"))) {
                        intent = new Intent(context, WebViewPlayerActivity.class);
                    } else if (url != null && url.contains("cdnlivetv.tv") && !url.contains(".m3u8")) {
                        intent = new Intent(context, StreamSnifferActivity.class);
                    } else {
                        intent = new Intent(context, VideoPlayerActivity.class);
                    }
                }

                intent.putExtra("channel", (Parcelable) channel);
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
        TextView textViewFallbackLogo;
        ImageView imageViewFavorite;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
            textViewFallbackLogo = itemView.findViewById(R.id.text_view_fallback_logo);
            imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
        }
    }
}
