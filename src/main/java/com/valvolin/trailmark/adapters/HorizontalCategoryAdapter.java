/*
 * Shows up to ten categories as a horizontal strip, each with its name and an icon taken from its
 * first channel. Tapping a category that has channels stores its name and channel list in the
 * shared TempDataManager instance. It then opens CategoryChannelsActivity with an intent that
 * carries no extras, so the data must be stored before the activity starts.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.CategoryChannelsActivity;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.List;

public class HorizontalCategoryAdapter extends RecyclerView.Adapter<HorizontalCategoryAdapter.CategoryViewHolder> {
    private Context context;
    private List<Category> categories;

    public HorizontalCategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_horizontal_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.textViewName.setText(category.getName());

        // Choose an icon from the first channel if available, else placeholder
        String iconUrl = null;
        if (category.getChannels() != null && !category.getChannels().isEmpty()) {
            Channel firstChannel = category.getChannels().get(0);
            iconUrl = firstChannel.getIcon();
        }

        // With no channels, iconUrl stays null; since the same placeholder drawable is set for
        // loading and errors, such a category still shows the TV placeholder.
        Glide.with(context)
                .load(iconUrl)
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.imageViewIcon);

        holder.itemView.setOnClickListener(v -> {
            // Categories with a null or empty channel list ignore taps, so the next screen is
            // never opened without stored data.
            if (category.getChannels() != null && !category.getChannels().isEmpty()) {
                // Store channels in TempDataManager
                TempDataManager.getInstance().setCategoryData(category.getName(), category.getChannels());

                // Launch CategoryChannelsActivity
                Intent intent = new Intent(context, CategoryChannelsActivity.class);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // For example, 25 categories give 10 rows, so only positions 0 to 9 are ever bound; a list
        // shorter than 10 is shown in full.
        return Math.min(categories.size(), 10); // Show at most 10 categories
    }

    /**
     * Caches the icon and name views of one row.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
        }
    }
}
