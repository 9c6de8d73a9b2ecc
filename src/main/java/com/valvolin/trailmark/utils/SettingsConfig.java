/*
 * Keeps one process-wide SettingsData snapshot loaded from a remote JSON document, with built-in
 * defaults until the first successful load. fetchSettingsFromGitHub downloads the document off the
 * calling thread. parseSettingsFromJson then maps its app_info, social, monetization and streams
 * sections onto SettingsData, with a fallback for every missing key. A successful result replaces
 * cachedSettings, stamps lastUpdateTime and copies the category and country playlist URLs into
 * M3UConfig. startAutoUpdate runs that fetch once and then every minute until stopAutoUpdate shuts
 * the scheduler down; readers call getCurrentSettings, which never returns null.
 */
package com.valvolin.trailmark.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Centralized configuration class for app settings.
 * Fetches settings from a remote JSON file.
 */
public class SettingsConfig {
    
    private static final String TAG = "SettingsConfig";
    
    // URL for the remote settings JSON file
    private static final String SETTINGS_JSON_URL = "https://content.example/data/appData_v1.0.0.json";
    
    // Cached settings data
    private static volatile SettingsData cachedSettings = null;
    /**
     * Wall-clock milliseconds of the last successful parse. It stays 0 until one succeeds, and
     * failed fetches leave it unchanged.
     */
    private static volatile long lastUpdateTime = 0;
    
    /**
     * Created lazily by startAutoUpdate and recreated there after stopAutoUpdate has shut it down,
     * because a shut-down executor rejects new tasks.
     */
    private static ScheduledExecutorService scheduler = null;
    /**
     * Only startAutoUpdate and stopAutoUpdate change this flag; it keeps the periodic task from
     * being scheduled twice.
     */
    private static boolean isAutoUpdateEnabled = false;
    
    // Update interval: 1 minute
    private static final long UPDATE_INTERVAL_MINUTES = 1;
    
    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private SettingsConfig() {
        // Throwing here also blocks construction through reflection, not only ordinary calls from
        // outside the class.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    /**
     * Start automatic settings updates.
     * Fetches settings immediately, then repeats every UPDATE_INTERVAL_MINUTES.
     */
    public static void startAutoUpdate() {
        // A repeat call while enabled returns here, so repeated starts never stack extra periodic
        // tasks.
        if (isAutoUpdateEnabled) {
            Log.d(TAG, "Auto-update already enabled");
            return;
        }
        
        Log.d(TAG, "Starting automatic settings updates every " + UPDATE_INTERVAL_MINUTES + " minute(s)");
        isAutoUpdateEnabled = true;
        
        // Create scheduler if needed
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        
        // Fetch immediately on startup
        fetchSettingsFromGitHub(null);
        
        // Schedule periodic updates
        scheduler.scheduleAtFixedRate(
            () -> {
                // The task only launches an asynchronous fetch and returns, so a slow download
                // never delays the next tick. Example: started at minute 0, fetches begin at 0
                // (the direct call above), then at 1, 2, 3 and so on.
                Log.d(TAG, "Performing scheduled settings update");
                fetchSettingsFromGitHub(null);
            },
            UPDATE_INTERVAL_MINUTES, // Initial delay
            UPDATE_INTERVAL_MINUTES, // Period
            TimeUnit.MINUTES
        );
    }
    
    /**
     * Stop automatic settings updates and shut down the scheduler.
     */
    public static void stopAutoUpdate() {
        // Does nothing unless startAutoUpdate ran, even if a scheduler object still exists.
        if (!isAutoUpdateEnabled) {
            return;
        }
        
        Log.d(TAG, "Stopping automatic settings updates");
        isAutoUpdateEnabled = false;
        
        if (scheduler != null && !scheduler.isShutdown()) {
            // Stops future ticks. Fetches already handed to CompletableFuture are not cancelled
            // and can still replace the cached settings after this returns.
            scheduler.shutdown();
            try {
                // Blocks the calling thread for up to five seconds, then forces termination.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so code further up the stack still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Callback interface for settings fetch operations
     */
    public interface SettingsCallback {
        /**
         * Receives the same object that has just been stored in cachedSettings.
         */
        void onSuccess(SettingsData settings);
        /**
         * Always receives the same fixed message; the exception details only go to the log.
         */
        void onError(String error);
    }
    
    /**
     * Data class containing all settings from the JSON file
     */
    public static class SettingsData {
        // Redirection settings
        public String telegramChannelLink;
        public String donateLink;
        public String shareText;
        public String shareUrl;
        public String appVersion;
        /**
         * Declared with the redirection group but passed as the last constructor argument.
         */
        public boolean promptUpdate;

        // Monetization settings (LevelPlay)
        public String levelPlayAppId;
        public String interstitialUnitId;
        public String rewardedUnitId;
        /**
         * When built from JSON this always equals adsInterval, because the parser passes the same
         * value for both; only getDefaultSettings gives it a separate value.
         */
        public int addTimeMinutes;
        public int adsInterval;
        public int interstitialThreshold;
        public int rewardedThreshold;

        // Stream source settings
        public boolean showAllChannels;
        public boolean showEmbedChannels;
        public boolean showCdnChannels;
        public String allChannelsM3uUrl;
        public String trendingM3uUrl;
        public String categoryM3uUrl;
        public String countryM3uUrl;
        public String embedsJsonUrl;
        public String cdnLiveSportsApiEndpoint;
        public String cdnChannelsEndpoint;
        public String vidrockApiEndpoint;
        public String downloadEndpoint;
        
        public SettingsData(String telegramChannelLink, String donateLink, String shareText, String shareUrl,
                          String appVersion, String levelPlayAppId, String interstitialUnitId,
                          String rewardedUnitId, int addTimeMinutes, int adsInterval, int interstitialThreshold,
                          int rewardedThreshold, boolean showAllChannels, boolean showEmbedChannels,
                          boolean showCdnChannels, String allChannelsM3uUrl, String trendingM3uUrl, 
                          String categoryM3uUrl, String countryM3uUrl, String embedsJsonUrl, 
                          String cdnLiveSportsApiEndpoint, String cdnChannelsEndpoint, 
                          String vidrockApiEndpoint, String downloadEndpoint, boolean promptUpdate) {
            // All 25 positional arguments are copied one-to-one. Neighbouring parameters often
            // share a type, so swapping two at a call site still compiles and mixes the values.
            this.telegramChannelLink = telegramChannelLink;
            this.donateLink = donateLink;
            this.shareText = shareText;
            this.shareUrl = shareUrl;
            this.appVersion = appVersion;
            this.levelPlayAppId = levelPlayAppId;
            this.interstitialUnitId = interstitialUnitId;
            this.rewardedUnitId = rewardedUnitId;
            this.addTimeMinutes = addTimeMinutes;
            this.adsInterval = adsInterval;
            this.interstitialThreshold = interstitialThreshold;
            this.rewardedThreshold = rewardedThreshold;
            this.showAllChannels = showAllChannels;
            this.showEmbedChannels = showEmbedChannels;
            this.showCdnChannels = showCdnChannels;
            this.allChannelsM3uUrl = allChannelsM3uUrl;
            this.trendingM3uUrl = trendingM3uUrl;
            this.categoryM3uUrl = categoryM3uUrl;
            this.countryM3uUrl = countryM3uUrl;
            this.embedsJsonUrl = embedsJsonUrl;
            this.cdnLiveSportsApiEndpoint = cdnLiveSportsApiEndpoint;
            this.cdnChannelsEndpoint = cdnChannelsEndpoint;
            this.vidrockApiEndpoint = vidrockApiEndpoint;
            this.downloadEndpoint = downloadEndpoint;
            this.promptUpdate = promptUpdate;
        }
    }
    
    /**
     * Get current settings (cached if available, defaults otherwise)
     */
    public static SettingsData getCurrentSettings() {
        // cachedSettings is only ever assigned non-null values, so once this check passes the
        // cached object is what callers get from then on.
        if (cachedSettings != null) {
            Log.d(TAG, "Returning cached settings");
            return cachedSettings;
        }
        
        // Return default settings if no cached data is available
        Log.d(TAG, "No cached settings available, returning defaults");
        // Builds a fresh defaults object on each call, so one caller changing its public fields
        // does not affect another.
        return getDefaultSettings();
    }
    
    /**
     * Fetch settings from the remote JSON file
     * @param callback Optional callback for handling the result
     */
    public static void fetchSettingsFromGitHub(SettingsCallback callback) {
        // Returns immediately. The download and parse run on CompletableFuture's default executor,
        // and thenAccept usually runs the callback on that worker thread.
        Log.d(TAG, "Starting to fetch settings from: " + SETTINGS_JSON_URL);
        
        CompletableFuture.supplyAsync(() -> {
            try {
                String jsonResponse = fetchJsonFromUrl(SETTINGS_JSON_URL);
                Log.d(TAG, "Received JSON response: " + jsonResponse);
                return parseSettingsFromJson(jsonResponse);
            } catch (Exception e) {
                Log.e(TAG, "Error fetching settings from GitHub", e);
                // A network failure or non-200 status becomes null here, and a parse failure
                // already returns null, so both take the error branch below; no exception escapes
                // the future.
                return null;
            }
        }).thenAccept(settingsData -> {
            if (settingsData != null) {
                // The cache and timestamp are set before M3UConfig and the callback, so a callback
                // that calls getCurrentSettings sees the new data.
                cachedSettings = settingsData;
                lastUpdateTime = System.currentTimeMillis();
                Log.d(TAG, "Successfully updated cached settings from GitHub");

                // Update M3UConfig with the fetched settings (unified JSON)
                M3UConfig.CATEGORY_M3U_URL = settingsData.categoryM3uUrl;
                // Only these two URLs are pushed into M3UConfig; the other values stay only in
                // SettingsData.
                M3UConfig.COUNTRY_M3U_URL = settingsData.countryM3uUrl;
                Log.d(TAG, "Updated M3UConfig category and country URLs with fetched unified settings");
                
                if (callback != null) {
                    callback.onSuccess(settingsData);
                }
            } else {
                // A failed fetch keeps the previous cachedSettings, or the defaults if nothing was
                // ever loaded.
                Log.e(TAG, "Failed to load settings from GitHub");
                if (callback != null) {
                    callback.onError("Failed to fetch settings from GitHub");
                }
            }
        });
    }
    
    /**
     * Fetch JSON content from a URL
     */
    private static String fetchJsonFromUrl(String urlString) throws IOException {
        // Appends the current time as a t query parameter so every request has a distinct URL.
        // Example: a request at 12345 ms fetches the address with ?t=12345 appended.
        String cacheBustUrl = urlString + "?t=" + System.currentTimeMillis();
        Log.d(TAG, "Fetching JSON from: " + cacheBustUrl);
        
        URL url = new URL(cacheBustUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Turns off the platform HTTP cache; the headers below ask servers and proxies for a fresh
        // response as well.
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Expires", "0");
        
        int responseCode = connection.getResponseCode();
        Log.d(TAG, "HTTP Response Code: " + responseCode);
        
        // Any status other than 200, including other 2xx codes such as 204, becomes an IOException
        // after the connection is released.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP error code: " + responseCode);
        }
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream()))) {
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator. This keeps the JSON valid because line
                // breaks between tokens are only whitespace.
                response.append(line);
            }
            
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }
    
    /**
     * Parse settings from JSON string
     */
    private static SettingsData parseSettingsFromJson(String jsonString) {
        // Returns null when the text cannot be parsed as a JSON object. A missing or non-object
        // section, or a missing key, falls back to a default instead.
        try {
            // Clean up JSON string (remove trailing commas)
            jsonString = jsonString.replaceAll(",\\s*\\}", "}");
            jsonString = jsonString.replaceAll(",\\s*\\]", "]");
            
            JSONObject jsonObject = new JSONObject(jsonString);
            
            // Parse app_info section
            JSONObject appInfo = jsonObject.optJSONObject("app_info");
            // Fallbacks apply in two cases: when the whole section is absent, and, through the opt
            // calls, when one key is missing from a present section. This version fallback differs
            // from the one in getDefaultSettings.
            String appVersion = "1.0.0";
            boolean promptUpdate = false;

            if (appInfo != null) {
                appVersion = appInfo.optString("app_version", "1.0.0");
                promptUpdate = appInfo.optBoolean("prompt_update", false);
            }
            
            // Parse social section
            JSONObject social = jsonObject.optJSONObject("social");
            // Unlike getDefaultSettings, missing social keys become empty strings and a shorter
            // share text, so a parsed document without them clears the default links.
            String telegramChannelLink = "";
            String shareText = "Check out this amazing streaming app!";
            String shareUrl = "";

            if (social != null) {
                telegramChannelLink = social.optString("telegram_channel_link", "");
                shareText = social.optString("share_text", "Check out this amazing streaming app!");
                shareUrl = social.optString("share_url", "");
            }

            // Parse monetization section
            JSONObject monetization = jsonObject.optJSONObject("monetization");
            String donateLink = "";
            String levelPlayAppId = "YOUR_LEVELPLAY_APP_ID";
            String interstitialUnitId = "YOUR_INTERSTITIAL_UNIT_ID";
            String rewardedUnitId = "YOUR_REWARDED_UNIT_ID";
            // adsInterval falls back to 3 and also feeds addTimeMinutes, so the JSON has no key of
            // its own for that field. The key is camelCase while the others use underscores.
            // Example: "adsInterval": 5 gives addTimeMinutes 5 and adsInterval 5.
            int adsInterval = 3;
            int interstitialThreshold = 4;
            int rewardedThreshold = 20;

            if (monetization != null) {
                donateLink = monetization.optString("donate_link", "");
                levelPlayAppId = monetization.optString("levelPlay_app_id", "YOUR_LEVELPLAY_APP_ID");
                interstitialUnitId = monetization.optString("interstitial_unit_id", "YOUR_INTERSTITIAL_UNIT_ID");
                rewardedUnitId = monetization.optString("rewarded_unit_id", "YOUR_REWARDED_UNIT_ID");
                adsInterval = monetization.optInt("adsInterval", 3);
                interstitialThreshold = monetization.optInt("interstitial_threshold", 4);
                rewardedThreshold = monetization.optInt("rewarded_threshold", 20);
            }

            // Parse streams section
            JSONObject streams = jsonObject.optJSONObject("streams");
            // These fallbacks match getDefaultSettings. Each optString below reuses its local
            // variable as the fallback, so a key missing from a present streams section keeps the
            // same value.
            boolean showAllChannels = true;
            boolean showEmbedChannels = true;
            boolean showCdnChannels = true;
            String allChannelsM3uUrl = "https://content.example/data/new_channels.json";
            String trendingM3uUrl = "https://content.example/data/new_channels.json";
            String categoryM3uUrl = "https://iptv-org.github.io/iptv/index.category.m3u";
            String countryM3uUrl = "https://iptv-org.github.io/iptv/index.country.m3u";
            String embedsJsonUrl = "https://content.example/data/embeds.json";
            String cdnLiveSportsApiEndpoint = "https://api.cdnlivetv.tv/api/v1/events/sports/?user=cdnlivetv&plan=free";
            String cdnChannelsEndpoint = "https://api.cdnlivetv.tv/api/v1/channels/?user=cdnlivetv&plan=free";
            String vidrockApiEndpoint = "https://vidrock.ru";
            String downloadEndpoint = "https://vidvault.ru";

            if (streams != null) {
                showAllChannels = streams.optBoolean("show_all_channels", true);
                showEmbedChannels = streams.optBoolean("show_embed_channels", true);
                showCdnChannels = streams.optBoolean("show_cdn_channels", true);
                allChannelsM3uUrl = streams.optString("all_channels_m3u_url", allChannelsM3uUrl);
                trendingM3uUrl = streams.optString("trending_m3u_url", trendingM3uUrl);
                categoryM3uUrl = streams.optString("category_m3u_url", categoryM3uUrl);
                countryM3uUrl = streams.optString("country_m3u_url", countryM3uUrl);
                embedsJsonUrl = streams.optString("embeds_json_url", embedsJsonUrl);
                cdnLiveSportsApiEndpoint = streams.optString("cdn_live_sports_api_endpoint", cdnLiveSportsApiEndpoint);
                cdnChannelsEndpoint = streams.optString("cdn_channels_endpoint", cdnChannelsEndpoint);
                vidrockApiEndpoint = streams.optString("vidrock_api_endpoint", vidrockApiEndpoint);
                downloadEndpoint = streams.optString("download_endpoint", downloadEndpoint);
            }

            Log.d(TAG, "Settings loaded successfully from unified JSON");
            
            // adsInterval is used for both addTimeMinutes and adsInterval
            return new SettingsData(telegramChannelLink, donateLink, shareText, shareUrl, appVersion,
                                  levelPlayAppId, interstitialUnitId, rewardedUnitId, adsInterval, adsInterval,
                                  interstitialThreshold, rewardedThreshold, showAllChannels, showEmbedChannels,
                                  showCdnChannels, allChannelsM3uUrl, trendingM3uUrl, categoryM3uUrl, countryM3uUrl, 
                                  embedsJsonUrl, cdnLiveSportsApiEndpoint, cdnChannelsEndpoint, 
                                  vidrockApiEndpoint, downloadEndpoint, promptUpdate);
            
        } catch (Exception e) {
            // Also catches failures from the regex cleanup and the JSONObject constructor. The
            // caller treats null as a failed fetch.
            Log.e(TAG, "Error parsing settings JSON", e);
            return null;
        }
    }
    
    /**
     * Get default settings as fallback
     */
    public static SettingsData getDefaultSettings() {
        // Served until a fetch succeeds. Some values differ from the parser's per-key fallbacks;
        // for example addTimeMinutes is 15 here, while parsing copies adsInterval, which is 3 when
        // the key is missing.
        return new SettingsData(
            "https://t.me/example_channel",                                   // telegramChannelLink
            "https://paypal.me/yourpaypal",                                   // donateLink
            "Check out Example TV - the best free streaming app! Watch thousands of channels for free.", // shareText
            "https://downloads.example/files/app.apk",                        // shareUrl
            "1.23.0",                                                         // appVersion
            "YOUR_LEVELPLAY_APP_ID",                                          // levelPlayAppId
            "YOUR_INTERSTITIAL_UNIT_ID",                                      // interstitialUnitId
            "YOUR_REWARDED_UNIT_ID",                                          // rewardedUnitId
            15,                                                               // addTimeMinutes
            3,                                                                // adsInterval
            4,                                                                // interstitialThreshold
            20,                                                               // rewardedThreshold
            true,                                                             // showAllChannels
            true,                                                             // showEmbedChannels
            true,                                                             // showCdnChannels
            "https://content.example/data/new_channels.json",                 // allChannelsM3uUrl
            "https://content.example/data/new_channels.json",                 // trendingM3uUrl
            "https://iptv-org.github.io/iptv/index.category.m3u",             // categoryM3uUrl
            "https://iptv-org.github.io/iptv/index.country.m3u",              // countryM3uUrl
            "https://content.example/data/embeds.json",                       // embedsJsonUrl
            "https://api.cdnlivetv.tv/api/v1/events/sports/?user=cdnlivetv&plan=free", // cdnLiveSportsApiEndpoint
            "https://api.cdnlivetv.tv/api/v1/channels/?user=cdnlivetv&plan=free", // cdnChannelsEndpoint
            "https://vidrock.ru",                         // vidrockApiEndpoint
            "https://vidvault.ru",                         // downloadEndpoint
            false                                                              // promptUpdate
        );
    }
    
    /**
     * Get the timestamp of when settings were last updated
     */
    public static long getLastUpdateTime() {
        // Subtract from System.currentTimeMillis() to get the age of the settings, and read 0 as
        // never loaded.
        return lastUpdateTime;
    }
    
    /**
     * Check if auto-update is currently enabled
     */
    public static boolean isAutoUpdateEnabled() {
        // Reports only the flag: true from startAutoUpdate until stopAutoUpdate, whether or not
        // any fetch has succeeded.
        return isAutoUpdateEnabled;
    }
}
