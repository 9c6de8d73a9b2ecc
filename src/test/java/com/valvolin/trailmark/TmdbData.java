package com.valvolin.trailmark;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/** A TMDB catalogue for the network stand-in, and what a screen shows. */
final class TmdbData {
    /**
     * Starts with three genres, ids 27, 35 and 18, and with empty lists keyed by the kinds that
     * add takes.
     */
    private final JsonObject root = JsonParser.parseString("{\"genres\": [{\"id\": 27, \"name\": \"Horror\"},"
            + " {\"id\": 35, \"name\": \"Comedy\"}, {\"id\": 18, \"name\": \"Drama\"}],"
            + " \"movies\": [], \"shows\": [], \"people\": []}").getAsJsonObject();
    /**
     * Handed out and then decremented, so the first item added gets 1000, the second 999, and so
     * on.
     */
    private int popularity = 1000;

    /** Adds a movie, show (with its seasons' episode names, "" for none) or person; each added one is less popular. */
    JsonObject add(String kind, int id, String title, int genre, String date, String... seasons) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        // Movies use title and release_date; shows and people use name and first_air_date.
        item.addProperty(kind.equals("movies") ? "title" : "name", title);
        item.addProperty("overview", "About " + title);
        item.addProperty("poster_path", "/p" + id + ".jpg");
        item.addProperty("backdrop_path", "/b" + id + ".jpg");
        item.add("genre_ids", JsonParser.parseString("[" + genre + "]"));
        item.addProperty(kind.equals("movies") ? "release_date" : "first_air_date", date);
        item.addProperty("vote_average", 7.5);
        item.addProperty("popularity", popularity--);
        JsonArray seasonList = new JsonArray();
        for (int s = 0; s < seasons.length; s++) {
            JsonArray episodes = new JsonArray();
            // Each season string splits on commas into episodes numbered from 1. "A,B" gives 1 A
            // and 2 B, "" gives one unnamed episode, and ",B" gives an unnamed 1 and B as 2. split
            // drops trailing empty parts, so "A," yields only A.
            for (String name : seasons[s].split(",")) {
                JsonObject episode = new JsonObject();
                episode.addProperty("episode_number", episodes.size() + 1);
                if (!name.isEmpty()) {
                    episode.addProperty("name", name);
                }
                episodes.add(episode);
            }
            JsonObject season = new JsonObject();
            season.addProperty("season_number", s + 1);
            season.add("episodes", episodes);
            seasonList.add(season);
        }
        item.add("seasons", seasonList);
        // kind must be one of the root's list keys; the root has no array under any other name.
        root.getAsJsonArray(kind).add(item);
        return item;
    }

    TmdbData serve(ServedData served) {
        served.put("api.themoviedb.org/catalogue.json", root.toString());
        return this;
    }

    /** The texts of the shown text views under root, in layout order. */
    static List<String> texts(View root) {
        return texts(root, View.NO_ID);
    }

    /** The shown card titles under root. */
    static List<String> titles(View root) {
        return texts(root, R.id.text_view_title);
    }

    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // NO_ID matches any id; otherwise only text views with that id count. TextView subclasses
        // such as buttons count too.
        if (root instanceof TextView && root.isShown() && (id == View.NO_ID || root.getId() == id)) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        }
        return texts;
    }

    /** The list's item count at each later change of its whole content. */
    static List<Integer> shownCounts(RecyclerView list) {
        List<Integer> counts = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only whole-content changes made after registration reach onChanged; item-range
                // notifications are not recorded.
                counts.add(list.getAdapter().getItemCount());
            }
        });
        return counts;
    }

    /** Taps the shown text, or the nearest tappable view around it. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("Not shown: " + text + " in " + texts(root));
        }
        // Climbs from the text view to the first ancestor with a click listener, so the tap lands
        // on the card that owns the text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View root, String text) {
        // Needs an exact text match; the first match in depth-first order wins.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
