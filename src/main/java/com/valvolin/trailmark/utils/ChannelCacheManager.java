/*
 * Stores channel lists in a private SharedPreferences file as Gson JSON, one entry per cache key,
 * each with a companion timestamp entry. cacheChannels writes the list and its timestamp in one
 * edit. isCacheValid compares that timestamp with the current time, and the read methods return
 * whatever list is stored. Callers choose a key, which is usually one of the public CACHE_*
 * constants, check isCacheValid, and then read. Expiry is decided only by isCacheValid, never by
 * the getters.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvolin.trailmark.models.Channel;

import java.lang.reflect.Type;
import java.util.List;

public class ChannelCacheManager {
    private static final String PREFS_NAME = "channel_cache_prefs";
    private static final String TRENDING_CHANNELS_KEY = "trending_channels";
    private static final String CATEGORY_CHANNELS_KEY = "category_channels";
    private static final String COUNTRY_CHANNELS_KEY = "country_channels";
    private static final String EMBEDS_CHANNELS_KEY = "embeds_channels";
    private static final String CDN_CHANNELS_KEY = "cdn_channels";
    private static final String ALL_CHANNELS_KEY = "all_channels";
    /**
     * Used as a prefix and joined to the cache key, so the timestamp for "trending_channels" is
     * stored under "last_update_trending_channels".
     */
    private static final String LAST_UPDATE_KEY = "last_update_";
    
    // Cache expiration time in milliseconds (4 days = 96 hours)
    private static final long CACHE_DURATION = 4 * 24 * 60 * 60 * 1000L; // 4 days in milliseconds
    
    private SharedPreferences sharedPreferences;
    private Gson gson;

    public ChannelCacheManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    // Save channels to cache with timestamp
    public void cacheChannels(String cacheKey, List<Channel> channels) {
        // Both entries go into one editor and one apply(), so the list and its timestamp are saved
        // together; apply() writes to disk asynchronously.
        String json = gson.toJson(channels);
        long currentTime = System.currentTimeMillis();
        
        sharedPreferences.edit()
                .putString(cacheKey, json)
                .putLong(LAST_UPDATE_KEY + cacheKey, currentTime)
                .apply();
    }
    
    // Get channels from cache
    public List<Channel> getCachedChannels(String cacheKey) {
        // An absent key and a stored empty string both return null, not an empty list, so callers
        // must check for null.
        String json = sharedPreferences.getString(cacheKey, "");
        if (json.isEmpty()) {
            return null;
        }
        
        // The anonymous TypeToken subclass keeps the generic List<Channel> type, so Gson builds
        // Channel objects instead of untyped maps.
        Type listType = new TypeToken<List<Channel>>() {}.getType();
        return gson.fromJson(json, listType);
    }
    
    // Get channels from cache for offline viewing (ignores expiration)
    public List<Channel> getCachedChannelsOffline(String cacheKey) {
        // Delegates unchanged; getCachedChannels already skips the expiry check, so stale data is
        // returned as long as the entry exists.
        return getCachedChannels(cacheKey);
    }
    
    // Check if cache is still valid (not expired)
    public boolean isCacheValid(String cacheKey) {
        // A key that was never written defaults to 0, so the difference is the whole epoch time
        // and the cache counts as expired. Example: saved at T and checked at T plus 3 days gives
        // 259,200,000 ms, which is under 345,600,000 ms, so it is valid.
        long lastUpdate = sharedPreferences.getLong(LAST_UPDATE_KEY + cacheKey, 0);
        long currentTime = System.currentTimeMillis();
        
        return (currentTime - lastUpdate) < CACHE_DURATION;
    }
    
    // Check if we have any cached data, regardless of expiration
    public boolean hasCachedData(String cacheKey) {
        String json = sharedPreferences.getString(cacheKey, "");
        return !json.isEmpty();
    }
    
    // Clear cache for specific key
    public void clearCache(String cacheKey) {
        sharedPreferences.edit()
                .remove(cacheKey)
                .remove(LAST_UPDATE_KEY + cacheKey)
                .apply();
    }
    
    // Clear all cache
    public void clearAllCache() {
        // Clears every entry in this preferences file, including all timestamps, not only the keys
        // named by the constants.
        sharedPreferences.edit().clear().apply();
    }
    
    // Constants for different cache keys
    public static final String CACHE_TRENDING_CHANNELS = TRENDING_CHANNELS_KEY;
    public static final String CACHE_CATEGORY_CHANNELS = CATEGORY_CHANNELS_KEY;
    public static final String CACHE_COUNTRY_CHANNELS = COUNTRY_CHANNELS_KEY;
    public static final String CACHE_EMBEDS_CHANNELS = EMBEDS_CHANNELS_KEY;
    public static final String CACHE_CDN_CHANNELS = CDN_CHANNELS_KEY;
    public static final String CACHE_ALL_CHANNELS = ALL_CHANNELS_KEY;
}
