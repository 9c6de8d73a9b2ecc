package com.valvolin.trailmark.utils;

/**
 * Holds fixed feed locations. The trending and all-channel URLs are identical. The category and
 * country URLs are not final, so code can reassign them at runtime.
 */
public class M3UConfig {
    public static final String TRENDING_M3U_URL = "https://streams.example/data/new_channels.json";
    public static final String ALL_CHANNELS_M3U_URL = "https://streams.example/data/new_channels.json";
    public static final String EMBEDS_JSON_URL = "https://streams.example/data/embeds.json";
    
    public static String CATEGORY_M3U_URL = "https://iptv-org.github.io/iptv/index.category.m3u";
    public static String COUNTRY_M3U_URL = "https://iptv-org.github.io/iptv/index.country.m3u";

    private static final String TAG = "M3UConfig";

    /**
     * Throws instead of staying empty, so even a reflective instantiation fails.
     */
    private M3UConfig() {
        // Utility class - prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
