/*
 * Lists the episodes of one season, each held as a JSONObject, and turns taps into either a
 * download page or in-app playback for that episode. The show id, season number and show name are
 * fixed at construction and combined with each row's episode number to build the URLs. The list is
 * kept as passed, not copied, so changes the owner makes to it show up after a notify.
 */
package com.valvolin.trailmark.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvolin.trailmark.R;
import com.valvolin.trailmark.activities.DownloadWebActivity;
import com.valvolin.trailmark.activities.VideoPlayerActivity;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.UnityAdsManager;
import com.valvolin.trailmark.utils.VidrockHelper;

import java.util.List;

import org.json.JSONObject;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    private Context context;
    private List<JSONObject> episodes;
    private int showId;
    private int seasonNumber;
    private String showName;

    public EpisodeAdapter(Context context, List<JSONObject> episodes, int showId, int seasonNumber, String showName) {
        this.context = context;
        this.episodes = episodes;
        this.showId = showId;
        this.seasonNumber = seasonNumber;
        this.showName = showName;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject ep = episodes.get(position);
        // Missing fields fall back: an episode without "episode_number" takes its one-based
        // position, so row 0 shows "EP 1", and a missing name then becomes "Episode 1".
        int epNum = ep.optInt("episode_number", position + 1);
        String name = ep.optString("name", "Episode " + epNum);
        String overview = ep.optString("overview", "No overview available.");

        holder.textViewNumber.setText("EP " + epNum);
        holder.textViewName.setText(name);
        holder.textViewOverview.setText(overview);

        holder.buttonDownload.setOnClickListener(v -> {
            // The page launch runs as the callback handed to trackClick.
            UnityAdsManager.getInstance().trackClick(context, () -> {
                String endpoint = SettingsConfig.getCurrentSettings().downloadEndpoint;
                // A null or empty setting falls back to a built-in default endpoint.
                if (endpoint == null || endpoint.isEmpty()) {
                    endpoint = "https://vidvault.ru";
                }
                // A trailing slash is dropped so joining with "/tv/" gives no double slash; e.g.
                // show 1399, season 2, episode 5 gives the endpoint followed by "/tv/1399/2/5".
                if (endpoint.endsWith("/")) {
                    endpoint = endpoint.substring(0, endpoint.length() - 1);
                }
                String url = endpoint + "/tv/" + showId + "/" + seasonNumber + "/" + epNum;
                Intent intent = new Intent(context, DownloadWebActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            });
        });

        holder.itemView.setOnClickListener(v -> {
            UnityAdsManager.getInstance().trackClick(context, () -> {
                String url = VidrockHelper.buildTvUrl(showId, seasonNumber, epNum);
                // Here the Channel's url field carries the embed HTML built from the episode URL,
                // not a plain address, and the name reads like "Show - S2E5".
                String embedHtml = VidrockHelper.buildEmbedHtml(url);
                Channel episodeChannel = new Channel();
                episodeChannel.setName(showName + " - S" + seasonNumber + "E" + epNum);
                episodeChannel.setUrl(embedHtml);
                episodeChannel.setCategory("TV Show");
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                // Uses the same "channel" extra key as the other adapters; the cast picks the
                // Parcelable overload of putExtra.
                intent.putExtra("channel", (Parcelable) episodeChannel);
                context.startActivity(intent);
            });
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /**
     * Holds one row's views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewNumber;
        TextView textViewName;
        TextView textViewOverview;
        Button buttonDownload;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewNumber = itemView.findViewById(R.id.text_view_episode_number);
            textViewName = itemView.findViewById(R.id.text_view_episode_name);
            textViewOverview = itemView.findViewById(R.id.text_view_episode_overview);
            buttonDownload = itemView.findViewById(R.id.button_download_episode);
        }
    }
}
