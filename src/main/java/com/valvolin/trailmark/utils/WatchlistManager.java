/*
 * Stores a list of MediaItem objects as one Gson JSON string under a single SharedPreferences key.
 * On construction, it copies the list over from an older preferences file when the current file
 * has no list yet. Each public operation reads and parses the whole list, changes it in memory and
 * writes the whole string back, so no list is kept between calls. Items are matched by their
 * integer id, and adding skips ids already present.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvolin.trailmark.models.MediaItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WatchlistManager {
    private static final String LEGACY_PREFS_NAME = "watchlist_prefs";
    private static final String PREFS_NAME = "player_prefs";
    private static final String WATCHLIST_KEY = "watchlist";

    private final SharedPreferences sharedPreferences;
    private final Gson gson;

    public WatchlistManager(Context context) {
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
        // Migration runs on every construction but returns at once after the new file holds the
        // key.
        migrateLegacyData(context);
    }

    /**
     * Migrates saved titles from the legacy SharedPreferences file ("watchlist_prefs")
     * to the shared "player_prefs" file when the latter has no watchlist yet.
     */
    private void migrateLegacyData(Context context) {
        // Any stored value, even an empty string, blocks the migration, so current data is not
        // overwritten.
        if (sharedPreferences.contains(WATCHLIST_KEY)) {
            return;
        }

        SharedPreferences legacyPrefs = context.getApplicationContext()
                .getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE);
        String legacyWatchlistJson = legacyPrefs.getString(WATCHLIST_KEY, "");
        if (!legacyWatchlistJson.isEmpty()) {
            // The copy is written before the legacy key is removed; both edits use apply, so the
            // disk writes happen asynchronously.
            sharedPreferences.edit().putString(WATCHLIST_KEY, legacyWatchlistJson).apply();
            legacyPrefs.edit().remove(WATCHLIST_KEY).apply();
        }
    }

    public void addToWatchlist(MediaItem item) {
        List<MediaItem> watchlist = getWatchlist();

        // An id already present is not added again; this check re-reads and re-parses the stored
        // list.
        if (!isInWatchlist(item.getId())) {
            watchlist.add(item);
            saveWatchlist(watchlist);
        }
    }

    public void removeFromWatchlist(int mediaId) {
        List<MediaItem> watchlist = getWatchlist();
        // Removes every entry with the id, and saves even when none matched.
        watchlist.removeIf(item -> item.getId() == mediaId);
        saveWatchlist(watchlist);
    }

    public boolean isInWatchlist(int mediaId) {
        List<MediaItem> watchlist = getWatchlist();
        for (MediaItem item : watchlist) {
            if (item.getId() == mediaId) {
                return true;
            }
        }
        return false;
    }

    public List<MediaItem> getWatchlist() {
        String watchlistJson = sharedPreferences.getString(WATCHLIST_KEY, "");

        if (watchlistJson.isEmpty()) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<List<MediaItem>>(){}.getType();
        List<MediaItem> watchlist = gson.fromJson(watchlistJson, listType);
        // Gson returns null for JSON such as the literal null, so an empty list is returned
        // instead.
        return watchlist != null ? watchlist : new ArrayList<>();
    }

    private void saveWatchlist(List<MediaItem> watchlist) {
        String watchlistJson = gson.toJson(watchlist);
        sharedPreferences.edit().putString(WATCHLIST_KEY, watchlistJson).apply();
    }

    public void toggleWatchlist(MediaItem item) {
        // Each branch re-reads the stored list, so one toggle parses the JSON up to three times.
        if (isInWatchlist(item.getId())) {
            removeFromWatchlist(item.getId());
        } else {
            addToWatchlist(item);
        }
    }
}
