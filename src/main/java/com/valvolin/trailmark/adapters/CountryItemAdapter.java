/*
 * Binds each Country to the same row layout as the categories and hands its channels over on tap.
 * The row shows the name and the size of the country's channel list. The tap writes both into
 * TempDataManager's country slot and starts CountryChannelsActivity with an intent that carries no
 * extras; that screen reads the slot in onCreate.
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
import com.valvolin.trailmark.activities.CountryChannelsActivity;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.List;

/**
 * One row per country with its name and channel count. A tap hands the channels over through
 * TempDataManager and opens the country's channel grid.
 */
public class CountryItemAdapter extends RecyclerView.Adapter<CountryItemAdapter.ViewHolder> {

    private Context context;
    private List<Country> countries;

    public CountryItemAdapter(Context context, List<Country> countries) {
        this.context = context;
        this.countries = countries;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Shares item_category_simple with CategoryItemAdapter, which is why the holder looks up
        // ids named for categories.
        View view = LayoutInflater.from(context).inflate(R.layout.item_category_simple, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Country country = countries.get(position);

        holder.textViewName.setText(country.getName());
        // The count is taken from the list itself at bind time, so the list has to be non-null.
        holder.textViewChannelCount.setText(country.getChannels().size() + " channels");

        // Set again on every bind, so a recycled row acts on the country it now shows.
        holder.itemView.setOnClickListener(v -> {
            // Has to come before startActivity, because the country screen reads this slot in
            // onCreate.
            TempDataManager.getInstance().setCountryData(country.getName(), country.getChannels());
            context.startActivity(new Intent(context, CountryChannelsActivity.class));
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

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
