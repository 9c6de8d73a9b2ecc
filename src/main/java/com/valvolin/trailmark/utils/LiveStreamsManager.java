/*
 * Loads sports events from a configured endpoint and flattens them into Channel objects, each
 * carrying its stream options. A single process-wide instance keeps the last successful list in
 * memory for one minute. fetchLiveStreams serves that list when it is fresh and non-empty.
 * Otherwise it downloads the JSON on a background future and then parses, normalizes and sorts it.
 * A non-empty result replaces the list and restarts the one-minute window. An empty result, or any
 * failure, goes to onError, and the previous list is kept.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;
import android.util.Log;

import com.valvolin.trailmark.models.CdnChannelOption;
import com.valvolin.trailmark.models.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveStreamsManager {
    private static final String TAG = "LiveStreamsManager";

    /**
     * Measured from the end of the last successful fetch: 60,000 ms, so a call 45 seconds later is
     * served from memory.
     */
    private static final long CACHE_DURATION = 60000; // 1 minute cache

    private static LiveStreamsManager instance;
    /**
     * Volatile because the future's continuation writes these fields and other threads read them.
     */
    private volatile long lastFetchTime = 0;
    private volatile List<Channel> cachedChannels = new ArrayList<>();

    private LiveStreamsManager(Context context) {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context argument
     * is not stored.
     */
    public static synchronized LiveStreamsManager getInstance(Context context) {
        if (instance == null) {
            instance = new LiveStreamsManager(context);
        }
        return instance;
    }

    public interface LiveStreamsCallback {
        void onSuccess(List<Channel> channels);
        void onError(String error);
    }

    public void fetchLiveStreams(boolean forceRefresh, LiveStreamsCallback callback) {
        // Check cache unless user explicitly taps refresh
        if (!forceRefresh && 
            System.currentTimeMillis() - lastFetchTime < CACHE_DURATION &&
            !cachedChannels.isEmpty()) {
            if (callback != null) {
                // The stored list itself is passed to the callback.
                callback.onSuccess(cachedChannels);
            }
            return;
        }

        // Fetch from CDN Sports
        CompletableFuture<List<Channel>> cdnSportsFuture = CompletableFuture.supplyAsync(() -> {
            try {
                // The endpoint is read on every fetch, so a change in SettingsConfig takes effect
                // on the next cache miss.
                String cdnApi = SettingsConfig.getCurrentSettings().cdnLiveSportsApiEndpoint;
                String response = fetchJsonFromUrl(cdnApi);
                return parseCdnSportsFromJson(response);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching CDN sports", e);
                // Network and parse errors become an empty list, which the continuation below
                // reports as onError.
                return new ArrayList<>();
            }
        });

        // Handle the results once the API responds
        cdnSportsFuture.thenAccept(cdnSports -> {
            try {
                List<Channel> combined = new ArrayList<>();
                if (cdnSports != null) combined.addAll(cdnSports);

                if (combined.isEmpty()) {
                    if (callback != null) {
                        callback.onError("Failed to fetch data from APIs");
                    }
                } else {
                    // The list is replaced before the timestamp is set, and only on a non-empty
                    // result, so a failed fetch leaves the last good data available.
                    cachedChannels = combined;
                    lastFetchTime = System.currentTimeMillis();
                    if (callback != null) {
                        callback.onSuccess(cachedChannels);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error combining data", e);
                if (callback != null) {
                    callback.onError("Error combining data");
                }
            }
        });
    }

    private String fetchJsonFromUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        int responseCode = connection.getResponseCode();
        // Non-200 responses disconnect and throw, so the caller's catch treats them like network
        // errors.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP error code: " + responseCode);
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }

    
    /**
     * Maps the feed's status codes onto "finished", "upcoming" or "live" after uppercasing and
     * trimming. Null, empty or blank input gives "upcoming". Any code not listed, including an
     * unknown one, gives "live".
     */
    private String normalizeCdnStatus(String raw) {
    if (raw == null) return "upcoming";
    String s = raw.toUpperCase().trim();
    // Finished / done
    if (s.equals("FT") || s.equals("AET") || s.equals("PEN") ||
            s.equals("AWD") || s.equals("WO") || s.equals("CANC") || s.equals("ABD")) {
        return "finished";
    }
    // Upcoming / scheduled / unknown
    if (s.equals("NS") || s.equals("PST") || s.equals("TBD") || s.equals("")) {
        return "upcoming";
    }
    // Every other status counts as live
    return "live";
}

/**
 * Returns the events flattened across categories, with events that have stream options placed
 * first.
 */
private List<Channel> parseCdnSportsFromJson(String jsonString) throws Exception {
        List<Channel> parsedChannels = new ArrayList<>();
        JSONObject response = new JSONObject(jsonString);
        
        // If the root holds one of the two wrapper keys, parsing moves one level down into it.
        // Otherwise the root itself is scanned.
        if (response.has("cdn-live-tv")) {
            response = response.getJSONObject("cdn-live-tv");
        } else if (response.has("cdnlivetv.tv")) {
            response = response.getJSONObject("cdnlivetv.tv");
        }

        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String category = keys.next();
            Object potentialArray = response.get(category);
            
            // Each top-level key whose value is an array is treated as a category of events. Other
            // values are skipped.
            if (potentialArray instanceof JSONArray) {
                JSONArray eventsArray = (JSONArray) potentialArray;
                for (int i = 0; i < eventsArray.length(); i++) {
                    JSONObject eventObj = eventsArray.getJSONObject(i);
                    Channel channel = new Channel();

                    String home = eventObj.optString("homeTeam", "Unknown");
                    String away = eventObj.optString("awayTeam", "Unknown");
                    channel.setName(home + " vs " + away);
                    // The first letter is uppercased and the rest lowercased. For example,
                    // "soccer" becomes "Soccer" and "NBA" becomes "Nba".
                    channel.setCategory(category.substring(0, 1).toUpperCase() + category.substring(1).toLowerCase());

                    channel.setTeamHomeName(home);
                    channel.setTeamAwayName(away);
                    channel.setTeamHomeImg(eventObj.optString("homeTeamIMG", ""));
                    channel.setTeamAwayImg(eventObj.optString("awayTeamIMG", ""));
                    channel.setTimeString(eventObj.optString("time", ""));
                    channel.setLeague(eventObj.optString("tournament", ""));
                    channel.setCountry(eventObj.optString("country", ""));
                    channel.setCountryImg(eventObj.optString("countryIMG", ""));
                    channel.setStartDate(eventObj.optString("start", ""));
                    channel.setEndDate(eventObj.optString("end", ""));
                    channel.setStatus(normalizeCdnStatus(eventObj.optString("status", "")));
                    channel.setLiveStream(true);

                    if (eventObj.has("channels")) {
                        JSONArray channelsArray = eventObj.getJSONArray("channels");
                        List<CdnChannelOption> options = new ArrayList<>();
                        // Options keep the feed's order. An unnamed option is called "Stream "
                        // plus its 1-based position, so the first is "Stream 1".
                        for (int c = 0; c < channelsArray.length(); c++) {
                            JSONObject chObj = channelsArray.getJSONObject(c);
                            CdnChannelOption opt = new CdnChannelOption();
                            opt.setName(chObj.optString("channel_name", "Stream " + (c + 1)));
                            opt.setCode(chObj.optString("channel_code", ""));
                            opt.setUrl(chObj.optString("url", ""));
                            opt.setImage(chObj.optString("image", ""));
                            opt.setViewers(chObj.optString("viewers", "0"));
                            options.add(opt);
                            
                            // Set the first channel's URL as the main URL for playback
                            if (c == 0) {
                                channel.setUrl(opt.getUrl());
                            }
                        }
                        channel.setChannelOptions(options);
                    }

                    parsedChannels.add(channel);
                }
            }
        }

        // Sort: Channels with options first, then others
        Collections.sort(parsedChannels, (c1, c2) -> {
            boolean c1HasChannels = c1.getChannelOptions() != null && !c1.getChannelOptions().isEmpty();
            boolean c2HasChannels = c2.getChannelOptions() != null && !c2.getChannelOptions().isEmpty();
            if (c1HasChannels && !c2HasChannels) return -1;
            if (!c1HasChannels && c2HasChannels) return 1;
            return 0;
        });

        return parsedChannels;
    }
}
