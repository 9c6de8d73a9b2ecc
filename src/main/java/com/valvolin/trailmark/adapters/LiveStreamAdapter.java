/*
 * Binds each event channel to a card with name, league or category, flag, status badge, team row,
 * time, viewer count, poster and a row of stream option pills. The badge status is worked out on
 * each bind from the channel's status code and, when both dates exist, from the current clock. A
 * card therefore only updates when it is rebound. The card itself does nothing on tap. Each pill
 * runs UnityAdsManager.trackClick and then opens one of three player activities, chosen from the
 * option's URL, with a reduced copy of the channel. Unlike the horizontal adapters, every item in
 * the list gets a card.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.models.CdnChannelOption;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LiveStreamAdapter extends RecyclerView.Adapter<LiveStreamAdapter.LiveStreamViewHolder> {

    private Context context;
    private List<Channel> streams;

    public LiveStreamAdapter(Context context, List<Channel> streams) {
        this.context = context;
        this.streams = streams;
    }

    @NonNull
    @Override
    public LiveStreamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_live_stream_card, parent, false);
        return new LiveStreamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LiveStreamViewHolder holder, int position) {
        Channel channel = streams.get(position);

        holder.textName.setText(channel.getName());
        // An empty or null league falls back to the category.
        if (channel.getLeague() != null && !channel.getLeague().isEmpty()) {
            holder.textLeague.setText(channel.getLeague());
        } else {
            holder.textLeague.setText(channel.getCategory());
        }

        if (channel.getCountryImg() != null && !channel.getCountryImg().isEmpty()) {
            holder.imageCountryFlag.setVisibility(View.VISIBLE);
            Glide.with(context).load(channel.getCountryImg()).into(holder.imageCountryFlag);
        } else {
            // GONE also hides any flag a recycled card still holds.
            holder.imageCountryFlag.setVisibility(View.GONE);
        }

        // Smart Status Logic (Game-Aware)
        String rawStatus = channel.getStatus() != null ? channel.getStatus().toUpperCase().trim() : "";
        // LIVE is the default. A code such as "1H" with no dates stays LIVE, because only finished
        // and upcoming codes are listed. A null status becomes "", and the raw code is upper-cased
        // and trimmed, so " ft " matches FT.
        String normStatus = "LIVE";

        // 1. If the API explicitly tells us the game is finished
        List<String> finishedCodes = Arrays.asList("FT", "AET", "PEN", "AWD", "WO", "CANC", "ABD", "FINISHED");
        // A finished code wins over dates: FT with a start and end around now still shows
        // FINISHED.
        if (finishedCodes.contains(rawStatus)) {
            normStatus = "FINISHED";
        } 
        // 2. Perform Date Comparison if we have start and end dates
        else if (channel.getStartDate() != null && !channel.getStartDate().isEmpty() && 
                 channel.getEndDate() != null && !channel.getEndDate().isEmpty()) {
            try {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                // Both dates are read as UTC wall-clock times in "yyyy-MM-dd HH:mm"; a string in
                // any other shape throws and goes to the catch.
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date sDate = sdf.parse(channel.getStartDate());
                Date eDate = sdf.parse(channel.getEndDate());
                long now = System.currentTimeMillis();

                // Both comparisons are strict, so a time exactly at the start or the end counts as
                // LIVE.
                if (now < sDate.getTime()) {
                    normStatus = "UPCOMING";
                } else if (now > eDate.getTime()) {
                    normStatus = "FINISHED";
                } else {
                    normStatus = "LIVE";
                }
            } catch (Exception e) {
                // Fallback to API code if date parsing fails
                List<String> upcomingCodes = Arrays.asList("NS", "PST", "TBD", "", "UPCOMING");
                // When parsing fails, only an upcoming code, including an empty or null status,
                // changes LIVE to UPCOMING.
                if (upcomingCodes.contains(rawStatus)) {
                    normStatus = "UPCOMING";
                }
            }
        } 
        // 3. Fallback if no dates and no finished code
        else {
            // With no dates, an empty or null status counts as upcoming, and any unlisted code
            // stays LIVE.
            List<String> upcomingCodes = Arrays.asList("NS", "PST", "TBD", "", "UPCOMING");
            if (upcomingCodes.contains(rawStatus)) {
                normStatus = "UPCOMING";
            }
        }
        
        // Create dynamic pill background
        android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
        // A radius far larger than half the badge height rounds the ends into a pill; a new
        // drawable per bind keeps cards from sharing one mutable background.
        badgeBg.setCornerRadius(100f);
        
        if ("LIVE".equals(normStatus)) {
            holder.textBadge.setText("LIVE");
            holder.textBadge.setTextColor(android.graphics.Color.parseColor("#ff3b3b"));
            badgeBg.setColor(android.graphics.Color.parseColor("#26ff3b3b"));
        } else if ("UPCOMING".equals(normStatus)) {
            holder.textBadge.setText("UPCOMING");
            holder.textBadge.setTextColor(android.graphics.Color.parseColor("#ffb020"));
            badgeBg.setColor(android.graphics.Color.parseColor("#26ffb020"));
        } else {
            holder.textBadge.setText("FINISHED");
            holder.textBadge.setTextColor(android.graphics.Color.parseColor("#4c8bf5"));
            badgeBg.setColor(android.graphics.Color.parseColor("#1f4c8bf5"));
        }
        holder.textBadge.setBackground(badgeBg);

        // Bind team info
        if (channel.getTeamHomeName() != null && !channel.getTeamHomeName().isEmpty() &&
            channel.getTeamAwayName() != null && !channel.getTeamAwayName().isEmpty()) {
            
            // The team row is shown only when both names are present. A missing logo is cleared,
            // with any pending load, rather than left, because a recycled card would otherwise
            // show the previous team's badge.
            holder.layoutTeams.setVisibility(View.VISIBLE);
            // Both names are required; with only one present, the whole team row is hidden.
            holder.textHomeName.setText(channel.getTeamHomeName());
            holder.textAwayName.setText(channel.getTeamAwayName());
            
            // Load actual team logos or clear them if none provided
            if (channel.getTeamHomeImg() != null && !channel.getTeamHomeImg().isEmpty()) {
                Glide.with(context).load(channel.getTeamHomeImg()).into(holder.imageHomeBadge);
            } else {
                Glide.with(context).clear(holder.imageHomeBadge);
                holder.imageHomeBadge.setImageDrawable(null);
            }
            
            if (channel.getTeamAwayImg() != null && !channel.getTeamAwayImg().isEmpty()) {
                Glide.with(context).load(channel.getTeamAwayImg()).into(holder.imageAwayBadge);
            } else {
                Glide.with(context).clear(holder.imageAwayBadge);
                holder.imageAwayBadge.setImageDrawable(null);
            }
        } else {
            holder.layoutTeams.setVisibility(View.GONE);
        }

        // Bind time/date
        if (channel.getStartDate() != null && !channel.getStartDate().isEmpty() && 
            channel.getEndDate() != null && !channel.getEndDate().isEmpty()) {
            // The time shown comes from the first source present: both dates, then timeString,
            // then startsAt, else empty text. The text size is set in every branch because a
            // recycled card keeps the last size.
            try {
                java.text.SimpleDateFormat sdfIn = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
                sdfIn.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                Date sDate = sdfIn.parse(channel.getStartDate());
                Date eDate = sdfIn.parse(channel.getEndDate());
                
                java.text.SimpleDateFormat sdfOutDate = new java.text.SimpleDateFormat("MMM dd", java.util.Locale.getDefault());
                java.text.SimpleDateFormat sdfOutTime = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                
                // Show output time in the device's time zone
                sdfOutDate.setTimeZone(java.util.TimeZone.getDefault());
                // Parsing is in UTC but output is in the device zone, so UTC 18:00 shows as 20:00
                // on a UTC+2 device.
                sdfOutTime.setTimeZone(java.util.TimeZone.getDefault());
                
                // The first line is the start's month and day; the second is start and end time
                // only, so a range past midnight shows just the start date.
                String formattedTime = sdfOutDate.format(sDate) + "\n" + sdfOutTime.format(sDate) + " - " + sdfOutTime.format(eDate);
                holder.textTime.setText(formattedTime);
                holder.textTime.setTextSize(11f);
            } catch (Exception e) {
                // On a parse failure, the raw strings are shown unformatted on two lines, at a
                // smaller size.
                holder.textTime.setText(channel.getStartDate() + "\n- " + channel.getEndDate());
                holder.textTime.setTextSize(10f);
            }
        } else if (channel.getTimeString() != null && !channel.getTimeString().isEmpty()) {
            holder.textTime.setText(channel.getTimeString());
            holder.textTime.setTextSize(15f);
        } else if (channel.getStartsAt() > 0) {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, HH:mm", java.util.Locale.getDefault());
            // startsAt is taken as seconds and scaled by 1000L in long arithmetic, so 90 becomes
            // 90000 ms. With no zone set, the formatter uses the device zone.
            String formattedDate = sdf.format(new java.util.Date(channel.getStartsAt() * 1000L));
            holder.textTime.setText("Scheduled at\n" + formattedDate);
            holder.textTime.setTextSize(11f);
        } else {
            holder.textTime.setText("");
        }

        // Bind viewer count
        holder.textViewers.setText(String.valueOf(channel.getViewers()));

        // With no poster, any earlier load is cleared so a recycled card does not keep the
        // previous event's poster.
        if (channel.getIcon() != null && !channel.getIcon().isEmpty()) {
            // The placeholder is a plain colour resource shown while the poster loads.
            Glide.with(context).load(channel.getIcon())
                .placeholder(R.color.background_primary)
                .into(holder.imagePoster);
        } else {
            Glide.with(context).clear(holder.imagePoster);
        }

        // The card itself is not clickable; playback starts from the option pills
        holder.itemView.setOnClickListener(null);

        List<CdnChannelOption> options = channel.getChannelOptions();
        if (options != null && !options.isEmpty()) {
            // Opacity is reset to full on each bind, because a card bound earlier to an event
            // without options was left at half.
            holder.itemView.setAlpha(1.0f);
            holder.playOverlay.setVisibility(View.VISIBLE);
            holder.scrollChannelOptions.setVisibility(View.VISIBLE);
            // Old pills are removed first; otherwise each rebind would add another set to a
            // recycled card.
            holder.layoutChannelOptions.removeAllViews();
            for (CdnChannelOption opt : options) {
                // One pill is inflated per option per bind; attachToRoot is false because addView
                // below attaches it.
                View pill = LayoutInflater.from(context).inflate(R.layout.item_channel_pill, holder.layoutChannelOptions, false);
                
                android.widget.TextView pillName = pill.findViewById(R.id.pill_name);
                android.widget.TextView pillViewers = pill.findViewById(R.id.pill_viewers);
                android.widget.ImageView pillImage = pill.findViewById(R.id.pill_image);

                pillName.setText(opt.getName());
                pillViewers.setVisibility(View.GONE); // Hide viewers

                // Generate flat pill color avatar (dark background, clean initials) using UI Avatars API
                String avatarUrl = "https://ui-avatars.com/api/?name=" + android.net.Uri.encode(opt.getName()) + "&background=000000&color=e8ecf1&size=128&bold=true";
                Glide.with(context)
                    .load(avatarUrl)
                    .placeholder(R.color.background_primary)
                    .into(pillImage);

                pill.setOnClickListener(v -> {
                    UnityAdsManager.getInstance().trackClick(context, () -> {
                        // The URL is read at tap time from the option captured for this pill.
                        String url = opt.getUrl();
                        android.content.Intent intent;
                        // The order of tests matters. A URL on the checked host without ".m3u8"
                        // goes to StreamSnifferActivity even if it contains "embed". Iframe markup
                        // or "embed" goes to WebViewPlayerActivity. Everything else, including a
                        // null URL, goes to VideoPlayerActivity.
                        if (url != null && url.contains("cdnlivetv.tv") && !url.contains(".m3u8")) {
                            intent = new android.content.Intent(context, com.valvolin.trailmark.activities.StreamSnifferActivity.class);
                        } else if (url != null && (url.contains("<iframe") || url.contains("embed"))) {
                            intent = new android.content.Intent(context, com.valvolin.trailmark.activities.WebViewPlayerActivity.class);
                        } else {
                            intent = new android.content.Intent(context, com.valvolin.trailmark.activities.VideoPlayerActivity.class);
                        }
                        // The copy carries the option's URL instead of the event's, plus name,
                        // icon, category, both team names and the live flag. League, dates, logos
                        // and options are not set on it.
                        Channel channelClone = new Channel(channel.getName(), url, channel.getIcon(), channel.getCategory());
                        channelClone.setTeamHomeName(channel.getTeamHomeName());
                        channelClone.setTeamAwayName(channel.getTeamAwayName());
                        channelClone.setLiveStream(true);
                        intent.putExtra("channel", (Parcelable) channelClone);
                        context.startActivity(intent);
                    });
                });

                holder.layoutChannelOptions.addView(pill);
            }
        } else {
            // Without options, the card is dimmed to half opacity and the overlay and pill row are
            // hidden. Pills from an earlier bind stay in the hidden layout until a later bind
            // clears them.
            holder.itemView.setAlpha(0.5f);
            holder.playOverlay.setVisibility(View.GONE);
            holder.scrollChannelOptions.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // No cap: every stream gets a card.
        return streams.size();
    }

    /**
     * Looks up every view of one card once, when the card is inflated, so binding only sets
     * values.
     */
    static class LiveStreamViewHolder extends RecyclerView.ViewHolder {
        android.widget.ImageView imagePoster;
        android.widget.TextView textBadge;
        android.widget.TextView textName;
        
        android.widget.TextView textLeague;
        android.widget.LinearLayout layoutTeams;
        android.widget.TextView textHomeName;
        android.widget.ImageView imageHomeBadge;
        android.widget.TextView textAwayName;
        android.widget.ImageView imageAwayBadge;
        android.widget.TextView textTime;
        android.widget.TextView textViewers;
        android.widget.ImageView imageCountryFlag;
        
        android.view.View playOverlay;
        android.widget.HorizontalScrollView scrollChannelOptions;
        android.widget.LinearLayout layoutChannelOptions;

        LiveStreamViewHolder(View itemView) {
            super(itemView);
            imagePoster = itemView.findViewById(R.id.image_poster);
            textBadge = itemView.findViewById(R.id.text_badge);
            textName = itemView.findViewById(R.id.text_name);
            
            textLeague = itemView.findViewById(R.id.text_league);
            layoutTeams = itemView.findViewById(R.id.layout_teams);
            textHomeName = itemView.findViewById(R.id.text_home_name);
            textAwayName = itemView.findViewById(R.id.text_away_name);
            textTime = itemView.findViewById(R.id.text_time);
            textViewers = itemView.findViewById(R.id.text_viewers);
            imageHomeBadge = itemView.findViewById(R.id.image_home_badge);
            imageAwayBadge = itemView.findViewById(R.id.image_away_badge);
            imageCountryFlag = itemView.findViewById(R.id.image_country_flag);
            
            playOverlay = itemView.findViewById(R.id.play_overlay);
            scrollChannelOptions = itemView.findViewById(R.id.scroll_channel_options);
            layoutChannelOptions = itemView.findViewById(R.id.layout_channel_options);
        }
    }
}
