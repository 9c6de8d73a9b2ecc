/*
 * Downloads an M3U playlist over HTTP on one background thread, turns each #EXTINF entry and the
 * line after it into a Channel, and reports the list through ParseCallback. When a
 * ChannelCacheManager exists and a cache key is given, a cached list is returned without any
 * network call, and each freshly parsed list is written back under that key. Requests queue on the
 * single worker and finish in submission order. Both callback methods run on that worker thread,
 * not on the caller's.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;

import com.valvolin.trailmark.models.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3UParser {
    /**
     * Single worker thread, so overlapping parse requests never run at the same time; each waits
     * for the one before it.
     */
    private ExecutorService executor;
    /**
     * Null when built with the no-argument constructor; every cache read, write and clear is then
     * skipped.
     */
    private ChannelCacheManager cacheManager;
    
    public interface ParseCallback {
        void onSuccess(List<Channel> channels);
        void onError(String error);
    }
    
    public M3UParser() {
        this.executor = Executors.newSingleThreadExecutor();
        this.cacheManager = null;
    }
    
    public M3UParser(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.cacheManager = new ChannelCacheManager(context);
    }
    
    public void parseM3UFromUrl(String urlString, ParseCallback callback) {
        parseM3UFromUrl(urlString, null, callback);
    }
    
    public void parseM3UFromUrl(String urlString, String cacheKey, ParseCallback callback) {
        parseM3UFromUrl(urlString, cacheKey, false, callback);
    }
    
    /**
     * Returns at once and the work runs on the executor. forceRefresh only skips the cache read,
     * so a refreshed result still replaces the cached entry. A null cacheKey turns caching off for
     * this call.
     */
    public void parseM3UFromUrl(String urlString, String cacheKey, boolean forceRefresh, ParseCallback callback) {
        executor.execute(() -> {
            // Check cache first if enabled and not forcing refresh
            if (cacheManager != null && cacheKey != null && !forceRefresh) {
                List<Channel> cachedChannels = cacheManager.getCachedChannels(cacheKey);
                if (cachedChannels != null) {
                    // A cache hit ends the task here, so no connection is opened.
                    callback.onSuccess(cachedChannels);
                    return;
                }
            }
            
            // Fetch from remote
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                
                StringBuilder content = new StringBuilder();
                // Each line is re-joined with a newline so parseM3UContent can split on it. An
                // HTTP error status makes getInputStream throw IOException, which ends up in
                // onError.
                try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        content.append(line).append("\n");
                    }
                } finally {
                    // Runs even when reading fails, releasing the connection before the exception
                    // reaches the catch below.
                    connection.disconnect();
                }
                
                List<Channel> channels = parseM3UContent(content.toString());
                
                // Cache the parsed channels if enabled
                if (cacheManager != null && cacheKey != null) {
                    cacheManager.cacheChannels(cacheKey, channels);
                }
                
                callback.onSuccess(channels);
            } catch (IOException e) {
                // MalformedURLException and socket timeouts are IOExceptions, so they arrive here
                // too; getMessage may be null.
                callback.onError(e.getMessage());
            }
        });
    }
    
    /**
     * A channel is kept only when its #EXTINF line is directly followed by a non-empty line not
     * starting with #. Example: '#EXTINF:-1 tvg-logo="a.png" group-title="News",My TV' then
     * 'stream/live.m3u8' gives name 'My TV', icon 'a.png', category 'News' and that url.
     */
    private List<Channel> parseM3UContent(String content) {
        List<Channel> channels = new ArrayList<>();
        String[] lines = content.split("\n");
        
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            
            if (line.startsWith("#EXTINF:")) {
                Channel channel = new Channel();
                
                // Parse channel name and attributes
                String namePattern = ",(.+)$";
                Pattern pattern = Pattern.compile(namePattern);
                Matcher matcher = pattern.matcher(line);
                // find() succeeds from the first comma in the line and the greedy group runs to
                // the end, so everything after that comma becomes the name.
                if (matcher.find()) {
                    channel.setName(matcher.group(1).trim());
                }
                
                // Parse logo/icon
                String iconPattern = "tvg-logo=\"([^\"]+)\"";
                pattern = Pattern.compile(iconPattern);
                matcher = pattern.matcher(line);
                // When an attribute is absent its setter is simply not called.
                if (matcher.find()) {
                    channel.setIcon(matcher.group(1));
                }
                
                // Parse category
                String categoryPattern = "group-title=\"([^\"]+)\"";
                pattern = Pattern.compile(categoryPattern);
                matcher = pattern.matcher(line);
                if (matcher.find()) {
                    channel.setCategory(matcher.group(1));
                }
                
                // Get URL from next line
                if (i + 1 < lines.length) {
                    String urlLine = lines[i + 1].trim();
                    // A following directive or blank line drops this entry. The URL line is not
                    // skipped; the loop visits it next and ignores it because it lacks the
                    // #EXTINF: prefix.
                    if (!urlLine.startsWith("#") && !urlLine.isEmpty()) {
                        channel.setUrl(urlLine);
                        channels.add(channel);
                    }
                }
            }
        }
        
        return channels;
    }
    
    /**
     * Clear cache for a specific source
     * @param cacheKey The cache key identifying the source
     */
    public void clearCache(String cacheKey) {
        // Without a cache manager both clear methods do nothing.
        if (cacheManager != null) {
            cacheManager.clearCache(cacheKey);
        }
    }
    
    /**
     * Clear all caches
     */
    public void clearAllCache() {
        if (cacheManager != null) {
            cacheManager.clearAllCache();
        }
    }
}
