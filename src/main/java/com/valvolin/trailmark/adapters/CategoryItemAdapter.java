/*
 * Binds each Category to a two-line row and wires the row's tap. The tap stores the category's
 * name and channel list in the TempDataManager singleton and then starts the next activity, which
 * reads them in its onCreate. The intent carries no extras, so the screen shows whatever was
 * stored last.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.CategoryChannelsActivity;
import com.valvolin.trailmark.activities.LiveCategoryChannelsActivity;
import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.List;

/**
 * One row per category with its name and channel count. A tap hands the channels over through
 * TempDataManager and opens the live event list for a live group, else the channel grid.
 */
public class CategoryItemAdapter extends RecyclerView.Adapter<CategoryItemAdapter.ViewHolder> {

    private Context context;
    private List<Category> categories;

    public CategoryItemAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category_simple, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = categories.get(position);

        holder.textViewName.setText(category.getName());
        // The count is the list's size at bind time, so for example twelve channels show "12
        // channels".
        holder.textViewChannelCount.setText(category.getChannelCount() + " channels");

        // Set on every bind, replacing the listener from the row's earlier item, so a recycled row
        // acts on the category it now shows.
        holder.itemView.setOnClickListener(v -> {
            // Has to come before startActivity, because the target reads this data in onCreate and
            // the intent holds nothing.
            TempDataManager.getInstance().setCategoryData(category.getName(), category.getChannels());
            // The live flag chooses the target: true opens LiveCategoryChannelsActivity, false the
            // plain channel grid.
            Intent intent = new Intent(context, category.isLive() ? LiveCategoryChannelsActivity.class : CategoryChannelsActivity.class);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Looks up both text views once per inflated row, so binding only has to set text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName;
        TextView textViewChannelCount;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.text_view_category_name);
            textViewChannelCount = itemView.findViewById(R.id.text_view_channel_count);
        }
    }
}
