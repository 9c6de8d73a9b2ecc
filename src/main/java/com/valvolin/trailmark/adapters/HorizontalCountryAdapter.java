/*
 * Shows at most ten countries in a horizontal list, each cell with the country name and the icon
 * of that country's first channel. Tapping a cell whose country has channels first stores the name
 * and channel list in the TempDataManager singleton, then starts CountryChannelsActivity. The
 * Intent carries no extras, so the store call is the only place those values are handed over, and
 * it must run before startActivity.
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
import com.valvolin.trailmark.activities.CountryChannelsActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.Country;
import com.valvolin.trailmark.utils.TempDataManager;

import java.util.List;

public class HorizontalCountryAdapter extends RecyclerView.Adapter<HorizontalCountryAdapter.CountryViewHolder> {

    private Context context;
    private List<Country> countries;

    public HorizontalCountryAdapter(Context context, List<Country> countries) {
        this.context = context;
        this.countries = countries;
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cell layout is inflated with attachToRoot false because RecyclerView attaches the
        // view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_horizontal_category, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        Country country = countries.get(position);

        holder.textViewName.setText(country.getName());

        // iconUrl stays null for a country with no channels; with null or a failed load, Glide
        // shows ic_tv_placeholder, since both placeholder and error use it.
        String iconUrl = null;
        if (country.getChannels() != null && !country.getChannels().isEmpty()) {
            Channel firstChannel = country.getChannels().get(0);
            iconUrl = firstChannel.getIcon();
        }

        Glide.with(context)
                .load(iconUrl)
                .placeholder(R.drawable.ic_tv_placeholder)
                .error(R.drawable.ic_tv_placeholder)
                .into(holder.imageViewIcon);

        holder.itemView.setOnClickListener(v -> {
            // For a country with a null or empty channel list, the tap does nothing.
            if (country.getChannels() != null && !country.getChannels().isEmpty()) {
                // Set temporary data for the new activity
                TempDataManager.getInstance().setCountryData(country.getName(), country.getChannels());
                
                // Navigate to CountryChannelsActivity
                Intent intent = new Intent(context, CountryChannelsActivity.class);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the row at ten cells: with 14 countries, only indices 0 to 9 are ever bound.
        return Math.min(countries.size(), 10);
    }

    /**
     * Holds the icon and name views, looked up once per inflated cell so that binding does not
     * search the view tree again.
     */
    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;

        public CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.image_view_icon);
            textViewName = itemView.findViewById(R.id.text_view_name);
        }
    }
}
