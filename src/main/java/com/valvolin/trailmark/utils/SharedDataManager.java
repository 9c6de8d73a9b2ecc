/*
 * Loads channel lists from remote sources, groups the channels by their category text into
 * Category and Country objects, and keeps the results in one process-wide instance. A category
 * load starts three parser requests: a main premium list, an optional embeds list and a regular
 * category list. Their callbacks record results in shared one-element arrays and then pass through
 * one lock, so that whichever finishes last can sort both lists and hand the premium categories,
 * followed by the regular ones, to the caller. Country loads try memory first, then a valid disk
 * cache, then the network with an offline copy as fallback. Later calls are answered from memory
 * until clearCache runs or a refresh is forced.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;

import com.valvolin.trailmark.models.Category;
import com.valvolin.trailmark.models.Channel;
import com.valvolin.trailmark.models.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that loads channel categories and countries and keeps them in memory.
 */
public class SharedDataManager {
    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static SharedDataManager instance;
    private ChannelCacheManager cacheManager;
    private M3UParser parser;
    private Context context;
    
    /**
     * Regular categories, replaced by processChannelsToCategories and sorted by name in place by
     * checkBothLoaded.
     */
    private List<Category> categories;
    /**
     * Categories built from the premium sources; emptied at the start of each category load and
     * rebuilt once both premium sources have reported.
     */
    private List<Category> premiumCategories;
    private List<Country> countries;
    /**
     * Set only by checkBothLoaded and reset by clearCache; while true, and unless a refresh is
     * forced, loadCategories answers from memory without calling any parser.
     */
    private boolean categoriesLoaded = false;
    /**
     * Set at the end of processChannelsToCountries, so any processed list, even an empty one,
     * counts as loaded.
     */
    private boolean countriesLoaded = false;
    
    /**
     * Category loads report through onCategoriesLoaded or onError, and country loads through
     * onCountriesLoaded or onError.
     */
    public interface DataLoadCallback {
        void onCategoriesLoaded(List<Category> categories);
        void onCountriesLoaded(List<Country> countries);
        void onError(String message);
    }
    
    private SharedDataManager(Context context) {
        // Keeps the application context rather than the caller's, since the instance lives as long
        // as the process.
        this.context = context.getApplicationContext();
        this.cacheManager = new ChannelCacheManager(this.context);
        this.parser = new M3UParser(this.context);
        this.categories = new ArrayList<>();
        this.premiumCategories = new ArrayList<>();
        this.countries = new ArrayList<>();
    }
    
    /**
     * Synchronized so that two first calls cannot both construct an instance; once one exists, the
     * context argument is ignored.
     */
    public static synchronized SharedDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedDataManager(context);
        }
        return instance;
    }
    
    public void loadCategories(DataLoadCallback callback, boolean forceRefresh) {
        if (categoriesLoaded && !forceRefresh) {
            // A fresh list is built for each call, so changes made by the caller never reach the
            // stored lists; premium categories come first, as after a full load.
            List<Category> combinedCategories = new ArrayList<>();
            combinedCategories.addAll(premiumCategories);
            combinedCategories.addAll(categories);
            callback.onCategoriesLoaded(combinedCategories);
            return;
        }
        
        loadPremiumAndRegularCategories(callback, forceRefresh);
    }
    
    private void loadPremiumAndRegularCategories(DataLoadCallback callback, boolean forceRefresh) {
        // One-element arrays let the anonymous callbacks, which can capture only effectively final
        // locals, set flags and the message after this method has returned.
        final boolean[] premiumM3uLoaded = {false};
        final boolean[] premiumEmbedsLoaded = {false};
        final boolean[] regularLoaded = {false};
        final String[] errorMessage = {null};
        // Raw premium channels, buffered here until both premium sources are done and then read
        // only inside checkAllThreeLoaded.
        final List<Channel> rawPremiumM3uChannels = new ArrayList<>();
        final List<Channel> rawPremiumEmbedChannels = new ArrayList<>();
        
        // Builds the premium categories once both premium sources have finished. The three loads
        // finish on their own threads and take turns here, so the last of them sees all three done.
        Runnable checkAllThreeLoaded = () -> {
            // Inside the lambda, this is the SharedDataManager, the same monitor that
            // checkBothLoaded locks.
            synchronized (this) {
                boolean premiumLoaded = premiumM3uLoaded[0] && premiumEmbedsLoaded[0];
                if (premiumLoaded) {
                    List<Channel> combinedPremium = new ArrayList<>();
                    // Settings are read when the premium categories are built, not when the
                    // requests started; with showAllChannels false and showEmbedChannels true,
                    // only embed channels become premium categories.
                    if (SettingsConfig.getCurrentSettings().showAllChannels) {
                        combinedPremium.addAll(rawPremiumM3uChannels);
                    }
                    if (SettingsConfig.getCurrentSettings().showEmbedChannels) {
                        combinedPremium.addAll(rawPremiumEmbedChannels);
                    }
                    // The premium categories are built only while the list is empty;
                    // premiumCategories.clear() below empties it before any request starts.
                    if (premiumCategories.isEmpty()) {
                        processPremiumChannelsToCategories(combinedPremium);
                    }
                    // The regular flag may still be false here; then checkBothLoaded does nothing,
                    // and the regular callback's own run completes the load.
                    checkBothLoaded(callback, true, regularLoaded[0], errorMessage[0]);
                }
            }
        };
        
        // Emptied before any request starts, so the isEmpty guard in checkAllThreeLoaded lets this
        // load rebuild the premium list.
        premiumCategories.clear();
        
        if ("https://media-host.example/data/new_channels.json".contains(".json")) {
            EmbedsParser embedsParser = new EmbedsParser(context);
            // The main premium list is read with the embeds parser under the cache key
            // "all_channels", and its error path falls back to the offline copy under that same
            // key.
            embedsParser.parseEmbedsFromUrl("https://media-host.example/data/new_channels.json", "all_channels", forceRefresh, 
                new EmbedsParser.ParseCallback() {
                @Override
                public void onSuccess(List<Channel> channels) {
                    if (channels != null) {
                        rawPremiumM3uChannels.addAll(channels);
                    }
                    premiumM3uLoaded[0] = true;
                    checkAllThreeLoaded.run();
                }
                
                @Override
                public void onError(String message) {
                    // On failure a non-empty offline copy stands in for the live list, and the
                    // source still counts as finished, so the wait for the other sources cannot
                    // stall.
                    List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("all_channels");
                    if (cachedChannels != null && !cachedChannels.isEmpty()) {
                        rawPremiumM3uChannels.addAll(cachedChannels);
                    }
                    premiumM3uLoaded[0] = true;
                    // Written without a null check, so a message from the main premium list wins
                    // over the regular list's, which only fills an empty slot.
                    errorMessage[0] = message;
                    checkAllThreeLoaded.run();
                }
            });
        } else {
            parser.parseM3UFromUrl("https://media-host.example/data/new_channels.json", "all_channels", forceRefresh, 
                new M3UParser.ParseCallback() {
                @Override
                public void onSuccess(List<Channel> channels) {
                    if (channels != null) {
                        rawPremiumM3uChannels.addAll(channels);
                    }
                    premiumM3uLoaded[0] = true;
                    checkAllThreeLoaded.run();
                }
                
                @Override
                public void onError(String message) {
                    List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("all_channels");
                    if (cachedChannels != null && !cachedChannels.isEmpty()) {
                        rawPremiumM3uChannels.addAll(cachedChannels);
                    }
                    premiumM3uLoaded[0] = true;
                    errorMessage[0] = message;
                    checkAllThreeLoaded.run();
                }
            });
        }
        
        // The embeds source is requested only while embed channels are shown.
        if (SettingsConfig.getCurrentSettings().showEmbedChannels) {
            EmbedsParser embedsParser = new EmbedsParser(context);
            embedsParser.parseEmbedsFromUrl("https://media-host.example/data/embeds.json", "embeds_channels", forceRefresh, 
                new EmbedsParser.ParseCallback() {
                @Override
                public void onSuccess(List<Channel> channels) {
                    if (channels != null) {
                        rawPremiumEmbedChannels.addAll(channels);
                    }
                    premiumEmbedsLoaded[0] = true;
                    checkAllThreeLoaded.run();
                }
                
                @Override
                public void onError(String message) {
                    List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("embeds_channels");
                    if (cachedChannels != null && !cachedChannels.isEmpty()) {
                        rawPremiumEmbedChannels.addAll(cachedChannels);
                    }
                    premiumEmbedsLoaded[0] = true;
                    // An embeds failure leaves errorMessage untouched, so on its own it never
                    // makes the load report onError.
                    checkAllThreeLoaded.run();
                }
            });
        } else {
            // With embeds off, this source is marked done at once on the calling thread; premium
            // counts as done only if the main list has already reported.
            premiumEmbedsLoaded[0] = true;
            checkAllThreeLoaded.run();
        }
        
        parser.parseM3UFromUrl(M3UConfig.CATEGORY_M3U_URL, "category_channels", forceRefresh, new M3UParser.ParseCallback() {
            @Override
            public void onSuccess(List<Channel> channels) {
                // Regular categories are built in the callback itself, outside the lock; a null
                // list yields an empty category list.
                processChannelsToCategories(channels);
                regularLoaded[0] = true;
                checkAllThreeLoaded.run();
            }
            
            @Override
            public void onError(String message) {
                List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("category_channels");
                if (cachedChannels != null && !cachedChannels.isEmpty()) {
                    // With no usable offline copy, the regular categories keep whatever they held
                    // before this load.
                    processChannelsToCategories(cachedChannels);
                }
                regularLoaded[0] = true;
                if (errorMessage[0] == null) {
                    errorMessage[0] = message;
                }
                checkAllThreeLoaded.run();
            }
        });
    }
    
    /**
     * Callers pass premiumLoaded as true only after both premium sources are done. The premium and
     * regular loads finish on their own threads, so two calls may come at once and take turns.
     */
    private synchronized void checkBothLoaded(DataLoadCallback callback, boolean premiumLoaded, boolean regularLoaded, String errorMessage) {
        // Both flags must be true; for example, premium done with regular still pending does
        // nothing, and the later call completes the load.
        if (premiumLoaded && regularLoaded) {
            // A failed load with nothing to show, not even an offline copy, is reported as the error.
            if (errorMessage != null && premiumCategories.isEmpty() && categories.isEmpty()) {
                callback.onError(errorMessage);
                return;
            }
            // Also set when one source failed but the other produced categories, so that partial
            // result is served from memory on later calls.
            categoriesLoaded = true;
            List<Category> combinedCategories = new ArrayList<>();
            combinedCategories.addAll(premiumCategories);  
            combinedCategories.addAll(categories);          
            
            // Sorted in place without regard to case, so the stored lists stay sorted for cached
            // calls; "news", "Movies", "Sports" become "Movies", "news", "Sports".
            Collections.sort(premiumCategories, (c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()));
            Collections.sort(categories, (c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()));
            
            combinedCategories.clear();
            combinedCategories.addAll(premiumCategories);
            combinedCategories.addAll(categories);
            // Premium categories always come before regular ones in the list handed to the caller.
            callback.onCategoriesLoaded(combinedCategories);
        }
    }
    
    /**
     * Groups channels into one Category per distinct category string, using a HashMap, so the
     * order stays unspecified until checkBothLoaded sorts it.
     */
    private void processPremiumChannelsToCategories(List<Channel> channels) {
        Map<String, List<Channel>> categoryMap = new HashMap<>();
        
        if (channels != null) {
            for (Channel channel : channels) {
                String category = channel.getCategory();
                // Whitespace-only text counts as missing, so "  " goes to "Premium Uncategorized",
                // while " News" and "News" stay apart because the trim is used only for this test.
                if (category == null || category.trim().isEmpty()) {
                    category = "Premium Uncategorized";
                }
                
                if (!categoryMap.containsKey(category)) {
                    categoryMap.put(category, new ArrayList<>());
                }
                categoryMap.get(category).add(channel);
            }
        }
        
        premiumCategories.clear();
        for (Map.Entry<String, List<Channel>> entry : categoryMap.entrySet()) {
            premiumCategories.add(new Category(entry.getKey(), entry.getValue()));
        }
    }
    
    /**
     * Works like the premium grouping, but uses "Uncategorized" for blank text and replaces the
     * regular categories.
     */
    private void processChannelsToCategories(List<Channel> channels) {
        Map<String, List<Channel>> categoryMap = new HashMap<>();
        
        if (channels != null) {
            for (Channel channel : channels) {
                String category = channel.getCategory();
                if (category == null || category.trim().isEmpty()) {
                    category = "Uncategorized";
                }
                
                if (!categoryMap.containsKey(category)) {
                    categoryMap.put(category, new ArrayList<>());
                }
                categoryMap.get(category).add(channel);
            }
        }
        
        categories.clear();
        for (Map.Entry<String, List<Channel>> entry : categoryMap.entrySet()) {
            categories.add(new Category(entry.getKey(), entry.getValue()));
        }
    }
    
    /**
     * Groups channels by their getCategory text into Country objects, with "Unknown" for blank
     * text; countries are never sorted, so their order follows HashMap iteration.
     */
    private void processChannelsToCountries(List<Channel> channels) {
        Map<String, List<Channel>> countryMap = new HashMap<>();
        
        if (channels != null) {
            for (Channel channel : channels) {
                String country = channel.getCategory();
                if (country == null || country.trim().isEmpty()) {
                    country = "Unknown";
                }
                
                if (!countryMap.containsKey(country)) {
                    countryMap.put(country, new ArrayList<>());
                }
                countryMap.get(country).add(channel);
            }
        }
        
        countries.clear();
        for (Map.Entry<String, List<Channel>> entry : countryMap.entrySet()) {
            countries.add(new Country(entry.getKey(), entry.getValue()));
        }
        countriesLoaded = true;
    }
    
    /**
     * A copy of the regular categories only; premium categories are not included.
     */
    public List<Category> getCachedCategories() {
        return new ArrayList<>(categories);
    }
    
    public List<Country> getCachedCountries() {
        return new ArrayList<>(countries);
    }
    
    /**
     * Resets both flags and empties all three lists, so the next load of either kind goes back to
     * the sources.
     */
    public void clearCache() {
        categoriesLoaded = false;
        countriesLoaded = false;
        categories.clear();
        premiumCategories.clear();
        countries.clear();
    }
    
    public void loadCountries(DataLoadCallback callback, boolean forceRefresh) {
        if (countriesLoaded && !forceRefresh) {
            callback.onCountriesLoaded(new ArrayList<>(countries));
            return;
        }
        
        // Second tier: unless a refresh is forced, a valid, non-empty cached list is grouped and
        // reported at once on the calling thread.
        if (!forceRefresh && cacheManager.isCacheValid("country_channels")) {
            List<Channel> cachedChannels = cacheManager.getCachedChannels("country_channels");
            if (cachedChannels != null && !cachedChannels.isEmpty()) {
                processChannelsToCountries(cachedChannels);
                callback.onCountriesLoaded(new ArrayList<>(countries));
                return;
            }
        }
        
        // Last tier: the network list; on failure a non-empty offline copy is used, and only when
        // that is missing or empty does the caller get the parser's message through onError.
        parser.parseM3UFromUrl(M3UConfig.COUNTRY_M3U_URL, "country_channels", forceRefresh, new M3UParser.ParseCallback() {
            @Override
            public void onSuccess(List<Channel> channels) {
                processChannelsToCountries(channels);
                callback.onCountriesLoaded(new ArrayList<>(countries));
            }
            
            @Override
            public void onError(String message) {
                List<Channel> cachedChannels = cacheManager.getCachedChannelsOffline("country_channels");
                if (cachedChannels != null && !cachedChannels.isEmpty()) {
                    processChannelsToCountries(cachedChannels);
                    callback.onCountriesLoaded(new ArrayList<>(countries));
                } else {
                    callback.onError(message);
                }
            }
        });
    }
}
