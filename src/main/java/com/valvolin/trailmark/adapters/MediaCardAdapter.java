/*
 * Binds each media item in a list onto a poster card showing a title, an optional rating badge, an
 * optional genre badge taken from the first genre ID, and a poster loaded with Glide. Each
 * optional view is set to VISIBLE or GONE on every bind, because holders are recycled and would
 * otherwise keep the previous item's state. A tap goes through UnityAdsManager.trackClick, and
 * MediaDetailActivity opens from its callback with the item, its type and its id as extras.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.MediaDetailActivity;
import com.valvolin.trailmark.models.MediaItem;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.List;

/**
 * Adapter for displaying media items in a horizontal RecyclerView card list
 */
public class MediaCardAdapter extends RecyclerView.Adapter<MediaCardAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, so any change the caller makes to this list needs a notify
     * call before it shows.
     */
    private List<MediaItem> items;

    public MediaCardAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_media_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaItem item = items.get(position);

        // Title
        holder.textViewTitle.setText(item.getTitle());
        holder.textViewTitle.setVisibility(View.VISIBLE);

        // === Rating badge: only when rating is positive ===
        if (item.getVoteAverage() > 0) {
            holder.textViewBadge.setVisibility(View.VISIBLE);
            // The rating is shown to one decimal, so 7.46 becomes a star followed by 7.5; the
            // format uses the default locale, so the separator may be a comma.
            holder.textViewBadge.setText(String.format("\u2b50 %.1f", item.getVoteAverage()));
        } else {
            holder.textViewBadge.setVisibility(View.GONE);
        }

        // === Genre badge: only show when genre is known ===
        if (item.getGenreIds() != null && !item.getGenreIds().isEmpty()) {
            // Only the first genre ID is shown, and the media type picks which ID table is used to
            // name it.
            String genreName = getGenreName(item.getGenreIds().get(0), item.getMediaType());
            // An ID missing from the table gives null, which hides the badge rather than showing
            // an unknown label.
            if (genreName != null) {
                holder.textViewGenre.setVisibility(View.VISIBLE);
                holder.textViewGenre.setText(genreName);
            } else {
                holder.textViewGenre.setVisibility(View.GONE);
            }
        } else {
            holder.textViewGenre.setVisibility(View.GONE);
        }

        // Poster image
        String posterUrl = item.getPosterUrl("w342");
        // Glide shows the gradient both while the poster loads and if the load fails, so the card
        // never shows an empty image.
        if (posterUrl != null && !posterUrl.isEmpty()) {
            Glide.with(context)
                    .load(posterUrl)
                    .placeholder(R.drawable.hero_channel_placeholder_gradient)
                    .error(R.drawable.hero_channel_placeholder_gradient)
                    .into(holder.imageViewPoster);
        } else {
            // With no usable URL, any pending load is cleared and the placeholder set directly so a
            // recycled card does not keep an older poster.
            Glide.with(context).clear(holder.imageViewPoster);
            holder.imageViewPoster.setImageResource(R.drawable.hero_channel_placeholder_gradient);
        }

        // The listener captures this bind's item, so each rebind replaces it with a listener for
        // the new item.
        holder.itemView.setOnClickListener(v -> {
            // Navigation happens inside the callback passed to trackClick, so it runs only when
            // that manager invokes the callback.
            UnityAdsManager.getInstance().trackClick(context, () -> {
                Intent intent = new Intent(context, MediaDetailActivity.class);
                // The whole item travels alongside its type and id, so the detail screen can read
                // either form.
                intent.putExtra("media_item", item);
                intent.putExtra("media_type", item.getMediaType());
                intent.putExtra("media_id", item.getId());
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Map genre IDs to display names; null for genres not listed
     */
    private String getGenreName(int genreId, String mediaType) {
        // Any media type other than "tv" in any case, including null, uses the movie table; for
        // example, ID 10759 gives Action for tv but null for a movie.
        if ("tv".equalsIgnoreCase(mediaType)) {
            switch (genreId) {
                case 10759: return "Action";
                case 16:    return "Animation";
                case 35:    return "Comedy";
                case 80:    return "Crime";
                case 18:    return "Drama";
                case 10751: return "Family";
                case 9648:  return "Mystery";
                case 10765: return "Sci-Fi";
                case 10764: return "Reality";
                case 10767: return "Talk";
                default: return null;
            }
        } else {
            switch (genreId) {
                case 28:    return "Action";
                case 16:    return "Animation";
                case 35:    return "Comedy";
                case 80:    return "Crime";
                case 99:    return "Documentary";
                case 18:    return "Drama";
                case 27:    return "Horror";
                case 878:   return "Sci-Fi";
                case 53:    return "Thriller";
                case 10749: return "Romance";
                default: return null;
            }
        }
    }

    /**
     * Looks up the four views once per inflated card, so binding needs no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewPoster;
        TextView textViewTitle;
        TextView textViewBadge;   // Rating badge
        TextView textViewGenre;   // Genre badge

        public ViewHolder(View itemView) {
            super(itemView);
            imageViewPoster = itemView.findViewById(R.id.image_view_poster);
            textViewTitle   = itemView.findViewById(R.id.text_view_title);
            textViewBadge   = itemView.findViewById(R.id.text_view_card_badge);
            textViewGenre   = itemView.findViewById(R.id.text_view_card_genre_badge);
        }
    }
}
