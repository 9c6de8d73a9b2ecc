/*
 * Keeps a list of favorite channels as one Gson JSON array under a single SharedPreferences key.
 * Every public method reads and deserializes the whole list again, and every change writes the
 * whole list back. Two channels count as the same favorite only when both their name and URL are
 * equal, and toggleFavorite uses isFavorite to decide between add and remove.
 */
package com.valvolin.trailmark.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvolin.trailmark.models.Channel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FavoritesManager {
    private static final String PREFS_NAME = "favorites_prefs";
    private static final String FAVORITES_KEY = "favorites";
    
    private SharedPreferences sharedPreferences;
    private Gson gson;

    public FavoritesManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    // Add a channel to favorites
    public void addToFavorites(Channel channel) {
        // Loads the list and then checks membership, which reads the stored list a second time. A
        // duplicate leaves storage untouched.
        List<Channel> favorites = getFavorites();
        if (!isFavorite(channel)) {
            favorites.add(channel);
            saveFavorites(favorites);
        }
    }

    // Remove a channel from favorites
    public void removeFromFavorites(Channel channel) {
        List<Channel> favorites = getFavorites();
        // Removes every stored entry with an equal name and URL, and then saves even when nothing
        // matched.
        favorites.removeIf(fav -> fav.getName().equals(channel.getName()) && fav.getUrl().equals(channel.getUrl()));
        saveFavorites(favorites);
    }

    // Check if a channel is in favorites
    public boolean isFavorite(Channel channel) {
        List<Channel> favorites = getFavorites();
        return favorites.stream()
                .anyMatch(fav -> fav.getName().equals(channel.getName()) && fav.getUrl().equals(channel.getUrl()));
    }

    // Get all favorite channels
    public List<Channel> getFavorites() {
        // Returns a new, editable empty list when nothing is stored, so add and remove can change
        // the result directly.
        String json = sharedPreferences.getString(FAVORITES_KEY, "");
        if (json.isEmpty()) {
            return new ArrayList<>();
        }
        
        Type listType = new TypeToken<List<Channel>>() {}.getType();
        return gson.fromJson(json, listType);
    }

    // Save favorites to SharedPreferences
    private void saveFavorites(List<Channel> favorites) {
        String json = gson.toJson(favorites);
        // apply() saves asynchronously, but later reads through the same SharedPreferences
        // instance see the new value at once.
        sharedPreferences.edit()
                .putString(FAVORITES_KEY, json)
                .apply();
    }

    // Toggle favorite status
    public void toggleFavorite(Channel channel) {
        if (isFavorite(channel)) {
            removeFromFavorites(channel);
        } else {
            addToFavorites(channel);
        }
    }
}
