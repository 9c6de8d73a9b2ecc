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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.FavoritesManager;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Context context;
    private List<Category> categories;
    private FavoritesManager favoritesManager;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
        this.favoritesManager = new FavoritesManager(context);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Category category = categories.get(position);

        holder.textViewCategoryName.setText(category.getName());
        holder.textViewChannelCount.setText(category.getChannelCount() + " channels");

        // Setup RecyclerView for channels within this category
        ChannelInCategoryAdapter channelAdapter = new ChannelInCategoryAdapter(context, category.getChannels());
        holder.recyclerViewChannels.setLayoutManager(new GridLayoutManager(context, 3));
        holder.recyclerViewChannels.setAdapter(channelAdapter);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView textViewCategoryName;
        TextView textViewChannelCount;
        RecyclerView recyclerViewChannels;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewCategoryName = itemView.findViewById(R.id.text_view_category_name);
            textViewChannelCount = itemView.findViewById(R.id.text_view_channel_count);
            recyclerViewChannels = itemView.findViewById(R.id.recycler_view_channels_in_category);
        }
    }

    // Inner adapter for channels within a category
    private class ChannelInCategoryAdapter extends RecyclerView.Adapter<ChannelInCategoryAdapter.ChannelViewHolder> {

        private List<Channel> channels;

        ChannelInCategoryAdapter(Context context, List<Channel> channels) {
            this.channels = channels;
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

            Glide.with(context)
                    .load(channel.getIcon())
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .into(holder.imageViewIcon);

            // Set favorite icon
            boolean isFavorite = favoritesManager.isFavorite(channel);
            holder.imageViewFavorite.setImageResource(isFavorite ?
                    R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);

            // Favorite click listener
            holder.imageViewFavorite.setOnClickListener(v -> {
                favoritesManager.toggleFavorite(channel);
                notifyItemChanged(position);
            });

            // Channel click - use Unity Ads
            holder.itemView.setOnClickListener(v -> {
                UnityAdsManager.getInstance().trackClick(context, () -> {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("channel", (Parcelable) channel);
                    context.startActivity(intent);
                });
            });
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        class ChannelViewHolder extends RecyclerView.ViewHolder {
            ImageView imageViewIcon;
            TextView textViewName;
            ImageView imageViewFavorite;

            ChannelViewHolder(@NonNull View itemView) {
                super(itemView);
                imageViewIcon = itemView.findViewById(R.id.image_view_icon);
                textViewName = itemView.findViewById(R.id.text_view_name);
                imageViewFavorite = itemView.findViewById(R.id.image_view_favorite);
            }
        }
    }
}
