/*
 * Fetches JSON channel lists over HTTP on a background CompletableFuture, turns each entry into a
 * Channel, and reports through ParseCallback. The two public entry points follow the same
 * sequence. Given a cache key and no forced refresh, they first try ChannelCacheManager. Otherwise
 * they download with a timestamp query parameter, parse the "channels" array, save a non-empty
 * result under the key, and call onSuccess. Every failure is collapsed into a null result, and the
 * caller sees that as onError with a fixed message.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valvolin.trailmark.models.Channel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmbedsParser {
    private static final String TAG = "EmbedsParser";
    private ChannelCacheManager cacheManager;
    private Context context;

    /**
     * The cache manager is created here, so the shared preferences file is opened when the parser
     * is constructed.
     */
    public EmbedsParser(Context context) {
        this.context = context;
        this.cacheManager = new ChannelCacheManager(context);
    }

    /**
     * Delivered from the future's continuation. That runs on whichever thread completes the
     * future, or on the calling thread if it has already finished, so it is not guaranteed to be
     * the Android main thread.
     */
    public interface ParseCallback {
        void onSuccess(List<Channel> channels);
        void onError(String error);
    }

    public void parseEmbedsFromUrl(String urlString, ParseCallback callback) {
        // A null key turns off both the cache read and the cache write, so this overload always
        // hits the network.
        parseEmbedsFromUrl(urlString, null, false, callback);
    }

    public void parseEmbedsFromUrl(String urlString, String cacheKey, boolean forceRefresh, ParseCallback callback) {
        CompletableFuture.supplyAsync(() -> {
            try {
                // Check cache first if cacheKey is provided
                if (cacheManager != null && cacheKey != null && !forceRefresh) {
                    // Only a valid and non-empty cached list short-circuits the request. An
                    // expired entry is not used as a fallback when the network fails later.
                    if (cacheManager.isCacheValid(cacheKey)) {
                        List<Channel> cachedChannels = cacheManager.getCachedChannels(cacheKey);
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            return cachedChannels;
                        }
                    }
                }

                // Add cache-busting query parameter to get fresh data from network
                String cacheBustUrl = urlString + "?t=" + System.currentTimeMillis();

                URL url = new URL(cacheBustUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Each timeout is 10 seconds. A timeout throws, and the catch below turns it into
                // the onError path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        // readLine strips line terminators, so the lines are joined with no
                        // separators before JSON parsing.
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                    } finally {
                        connection.disconnect();
                    }

                    List<Channel> channels = new ArrayList<>();
                    
                    // Parse the JSON response
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    // A missing "channels" array produces an empty list that is still reported
                    // through onSuccess and is not cached.
                    JSONArray channelsArray = jsonResponse.optJSONArray("channels");
                    
                    if (channelsArray != null) {
                        for (int i = 0; i < channelsArray.length(); i++) {
                            JSONObject channelObj = channelsArray.getJSONObject(i);
                            
                            // Check if channel is visible, default to true if not specified
                            boolean visible = channelObj.optBoolean("visible", true);
                            if (!visible) {
                                continue; // Skip this channel
                            }
                            
                            Channel channel = new Channel();
                            channel.setName(channelObj.optString("name", "Unknown Embed"));
                            channel.setCategory(channelObj.optString("category", "Uncategorized"));
                            channel.setIcon(channelObj.optString("logo", ""));
                            
                            // Use embed_url if available, otherwise use url
                            String streamUrl = channelObj.optString("url", "");
                            String embedUrl = channelObj.optString("embed_url", "");
                            
                            // A non-empty embed_url wins over url. If it is not already iframe
                            // markup, it is HTML-escaped and wrapped in a full-size iframe. For
                            // example, an "&" in the link becomes "&amp;" inside the src
                            // attribute. Markup that already contains "<iframe" is stored as is.
                            if (!embedUrl.isEmpty()) {
                                // Wrap embed_url in iframe if it's not already wrapped
                                if (!embedUrl.contains("<iframe")) {
                                    embedUrl = "<iframe src=\"" + TextUtils.htmlEncode(embedUrl) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
                                }
                                channel.setUrl(embedUrl);
                            } else {
                                channel.setUrl(streamUrl);
                            }
                            
                            channels.add(channel);
                        }
                    }

                    // Cache the channels if cacheKey is provided
                    if (cacheManager != null && cacheKey != null && !channels.isEmpty()) {
                        cacheManager.cacheChannels(cacheKey, channels);
                    }

                    return channels;
                } else {
                    connection.disconnect();
                    // A non-200 status is thrown here so that it takes the same logging and
                    // null-return path as parse errors.
                    throw new Exception("HTTP error code: " + responseCode);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error parsing embeds JSON", e);
                // Returning null rather than rethrowing keeps the future from completing
                // exceptionally, so the thenAccept below always runs and always reaches a
                // callback.
                return null;
            }
        }).thenAccept(channels -> {
            if (channels != null) {
                if (callback != null) {
                    callback.onSuccess(channels);
                }
            } else {
                if (callback != null) {
                    callback.onError("Failed to parse embed channels");
                }
            }
        });
    }

    public void parseCdnChannelsFromUrl(String urlString, ParseCallback callback) {
        parseCdnChannelsFromUrl(urlString, null, false, callback);
    }

    /**
     * Same flow as parseEmbedsFromUrl. The differences are that every entry is kept (no visibility
     * filter), the category is fixed, the icon URL is rewritten, and a non-empty url is always
     * wrapped in an iframe.
     */
    public void parseCdnChannelsFromUrl(String urlString, String cacheKey, boolean forceRefresh, ParseCallback callback) {
        CompletableFuture.supplyAsync(() -> {
            try {
                // Check cache first if cacheKey is provided
                if (cacheManager != null && cacheKey != null && !forceRefresh) {
                    if (cacheManager.isCacheValid(cacheKey)) {
                        List<Channel> cachedChannels = cacheManager.getCachedChannels(cacheKey);
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            return cachedChannels;
                        }
                    }
                }

                // Add cache-busting query parameter
                String cacheBustUrl = urlString + "&t=" + System.currentTimeMillis();

                URL url = new URL(cacheBustUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()))) {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                    } finally {
                        connection.disconnect();
                    }

                    List<Channel> channels = new ArrayList<>();
                    
                    // Parse the JSON response
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    JSONArray channelsArray = jsonResponse.optJSONArray("channels");
                    
                    if (channelsArray != null) {
                        for (int i = 0; i < channelsArray.length(); i++) {
                            JSONObject channelObj = channelsArray.getJSONObject(i);
                            
                            Channel channel = new Channel();
                            channel.setName(channelObj.optString("name", "Unknown CDN Channel"));
                            // Every channel from this source is placed in the "Premium" category,
                            // whatever the JSON says.
                            channel.setCategory("Premium");
                            
                            // Fix icon URL
                            String imageUrl = channelObj.optString("image", "");
                            // Replace domain if it's cdnlivetv.tv
                            if (imageUrl.contains("://cdnlivetv.tv")) {
                                imageUrl = imageUrl.replace("://cdnlivetv.tv", "://api.cdnlivetv.tv");
                            }
                            // Replace .webp with .png
                            if (imageUrl.endsWith(".webp")) {
                                imageUrl = imageUrl.replace(".webp", ".png");
                            }
                            channel.setIcon(imageUrl);
                            
                            String streamUrl = channelObj.optString("url", "");
                            // An entry with an empty url gets no URL set, and it is still added to
                            // the list.
                            if (!streamUrl.isEmpty()) {
                                // Wrap the stream URL in an iframe
                                String embedUrl = "<iframe src=\"" + TextUtils.htmlEncode(streamUrl) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
                                channel.setUrl(embedUrl);
                            }
                            
                            // Every CDN channel is flagged as a live stream.
                            channel.setLiveStream(true);
                            channels.add(channel);
                        }
                    }

                    // Cache the channels if cacheKey is provided
                    if (cacheManager != null && cacheKey != null && !channels.isEmpty()) {
                        cacheManager.cacheChannels(cacheKey, channels);
                    }

                    return channels;
                } else {
                    connection.disconnect();
                    throw new Exception("HTTP error code: " + responseCode);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error parsing CDN channels JSON", e);
                return null;
            }
        }).thenAccept(channels -> {
            if (channels != null) {
                if (callback != null) {
                    callback.onSuccess(channels);
                }
            } else {
                if (callback != null) {
                    callback.onError("Failed to parse CDN channels");
                }
            }
        });
    }
}
