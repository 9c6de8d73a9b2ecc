/*
 * Wraps the TMDB REST API: each public method builds an endpoint path and optional query
 * parameters, runs an HTTP GET asynchronously through performGetRequest, and hands the JSON body
 * either raw or as MediaItem lists to a callback. A null response body is the single failure
 * signal that every caller turns into onError. parseResults maps a result array into MediaItems,
 * and the paginated searchMulti and discoverMedia add page bookkeeping on top. discoverMedia
 * regroups TMDB's 20-item pages into 21-item display pages by chaining blocking requests on a
 * worker thread. Callbacks are invoked from the completing future, so callers must not assume they
 * run on the Android main thread.
 */
package com.valvolin.trailmark.utils;

import android.util.Log;

import com.valvolin.trailmark.models.MediaItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMDBApiClient {
    private static final String TAG = "TMDBApiClient";
    /**
     * Sent on every request as the Authorization bearer credential.
     */
    private static final String BEARER_TOKEN = "YOUR_TMDB_BEARER_TOKEN";
    private static final String BASE_URL = "https://api.themoviedb.org/3";

    /**
     * Lazily created by getInstance; the client holds no per-request state, so one shared instance
     * serves all callers.
     */
    private static TMDBApiClient instance;

    private TMDBApiClient() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized TMDBApiClient getInstance() {
        if (instance == null) {
            instance = new TMDBApiClient();
        }
        return instance;
    }

    public interface TMDBCallback {
        void onSuccess(List<MediaItem> items);

        void onError(String errorMessage);
    }

    public interface TMDBDetailsCallback {
        void onSuccess(JSONObject json);

        void onError(String message);
    }

    /**
     * Utility method to perform HTTP GET with the TMDB API Bearer token.
     */
    private CompletableFuture<String> performGetRequest(String endpoint, Map<String, String> params) {
        // supplyAsync with no executor runs the request on the common fork-join pool, so the
        // caller's thread is never blocked by network I/O.
        return CompletableFuture.supplyAsync(() -> {
            HttpURLConnection conn = null;
            try {
                StringBuilder urlBuilder = new StringBuilder(BASE_URL).append(endpoint);
                if (params != null && !params.isEmpty()) {
                    urlBuilder.append("?");
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Keys are appended as-is and only values are UTF-8 form-encoded, so a
                        // query such as "star wars" becomes "star+wars".
                        urlBuilder.append(entry.getKey()).append("=")
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append("&");
                    }
                    // Drops the trailing "&" left by the loop, so {page=2} yields "?page=2"
                    // instead of "?page=2&".
                    urlBuilder.setLength(urlBuilder.length() - 1);
                }

                URL url = new URL(urlBuilder.toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Authorization", "Bearer " + BEARER_TOKEN);
                conn.setRequestProperty("Content-Type", "application/json");

                int responseCode = conn.getResponseCode();
                // Only a 200 counts as success; any other status, including other 2xx codes, goes
                // through the throw below and ends up as a null result.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    return response.toString();
                } else {
                    throw new Exception("HTTP error code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Request failed for endpoint " + endpoint, e);
                // Returning null instead of completing exceptionally is what lets each caller test
                // "res != null" rather than handle exceptions from the future.
                return null;
            } finally {
                // The finally block disconnects on both the success and failure paths.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    public List<MediaItem> parseResults(String jsonString, String mediaType) {
        List<MediaItem> items = new ArrayList<>();
        // A null or empty body yields an empty list rather than an error, so callers cannot tell
        // "no results" from "nothing to parse" here.
        if (jsonString == null || jsonString.isEmpty()) {
            return items;
        }
        // Items parsed before a malformed entry stay in the returned list, because the catch only
        // logs and falls through to return what was collected.
        try {
            JSONObject root = new JSONObject(jsonString);
            JSONArray results = root.optJSONArray("results");
            if (results != null) {
                for (int i = 0; i < results.length(); i++) {
                    JSONObject obj = results.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setId(obj.optInt("id"));
                    // The null default keeps missing fields null; movies usually carry title and
                    // TV shows name, so exactly one of the two is normally set.
                    item.setTitle(obj.optString("title", null));
                    item.setName(obj.optString("name", null));
                    // Without an explicit default, optString yields an empty string when overview
                    // is missing, unlike the neighbouring fields.
                    item.setOverview(obj.optString("overview"));
                    item.setPosterPath(obj.optString("poster_path", null));
                    item.setBackdropPath(obj.optString("backdrop_path", null));
                    // Mixed endpoints such as trending/all and search/multi carry media_type per
                    // result; single-type endpoints do not, so the caller's type is used there.
                    String detectedMediaType = obj.optString("media_type", mediaType); // Fallback to requested
                                                                                       // mediaType if not in result
                    item.setMediaType(detectedMediaType);
                    item.setVoteAverage(obj.optDouble("vote_average", 0.0));
                    item.setReleaseDate(obj.optString("release_date", null));
                    item.setFirstAirDate(obj.optString("first_air_date", null));

                    // Parse Genre IDs
                    JSONArray genres = obj.optJSONArray("genre_ids");
                    if (genres != null) {
                        for (int j = 0; j < genres.length(); j++) {
                            // Appends to the list returned by getGenreIds, so that getter must
                            // return a non-null, mutable list.
                            item.getGenreIds().add(genres.getInt(j));
                        }
                    }
                    items.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing TMDB results", e);
        }
        return items;
    }

    // --- API Methods ---

    public void fetchTrending(String mediaType, TMDBCallback callback) {
        // mediaType goes into the path unencoded and is also the fallback type for parsed items,
        // so it must be a valid TMDB type segment such as "movie", "tv" or "all".
        performGetRequest("/trending/" + mediaType + "/week", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, mediaType));
            } else {
                callback.onError("Failed to fetch trending " + mediaType);
            }
        });
    }

    public void fetchPopularMovies(TMDBCallback callback) {
        performGetRequest("/movie/popular", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "movie"));
            } else {
                callback.onError("Failed to fetch popular movies");
            }
        });
    }

    public void fetchPopularTVShows(TMDBCallback callback) {
        performGetRequest("/tv/popular", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "tv"));
            } else {
                callback.onError("Failed to fetch popular tv shows");
            }
        });
    }

    public void fetchTopRatedMovies(TMDBCallback callback) {
        performGetRequest("/movie/top_rated", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "movie"));
            } else {
                callback.onError("Failed to fetch top rated movies");
            }
        });
    }

    public void fetchTopRatedTVShows(TMDBCallback callback) {
        performGetRequest("/tv/top_rated", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "tv"));
            } else {
                callback.onError("Failed to fetch top rated tv shows");
            }
        });
    }

    public void fetchNewReleases(TMDBCallback callback) {
        performGetRequest("/movie/now_playing", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "movie"));
            } else {
                callback.onError("Failed to fetch new releases");
            }
        });
    }

    public void fetchCurrentlyAiring(TMDBCallback callback) {
        performGetRequest("/tv/on_the_air", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "tv"));
            } else {
                callback.onError("Failed to fetch currently airing tv shows");
            }
        });
    }

    /**
     * Sorts by popularity descending and requests only TMDB's default first page.
     */
    public void discoverMoviesByGenre(int genreId, TMDBCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("with_genres", String.valueOf(genreId));
        params.put("sort_by", "popularity.desc");
        performGetRequest("/discover/movie", params).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "movie"));
            } else {
                callback.onError("Failed to discover movies by genre: " + genreId);
            }
        });
    }

    public void discoverTVShowsByGenre(int genreId, TMDBCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("with_genres", String.valueOf(genreId));
        params.put("sort_by", "popularity.desc");
        performGetRequest("/discover/tv", params).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, "tv"));
            } else {
                callback.onError("Failed to discover tv shows by genre: " + genreId);
            }
        });
    }

    public interface TMDBPaginatedCallback {
        void onSuccess(List<MediaItem> items, int page, int totalPages);

        void onError(String errorMessage);
    }

    // Query-based paginated search (/search/multi). Accepts only movie + tv hits.
    public void searchMulti(String query, int page, TMDBPaginatedCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("query", query);
        params.put("page", String.valueOf(page));
        performGetRequest("/search/multi", params).thenAccept(res -> {
            if (res == null) {
                callback.onError("Failed to perform search query: " + query);
                return;
            }
            try {
                JSONObject root = new JSONObject(res);
                // Falls back to the requested page when the response omits the field.
                int currentPage = root.optInt("page", page);
                // Capped at 500 so callers never request a page beyond the limit this client also
                // enforces in discoverMedia.
                int totalPages = Math.min(root.optInt("total_pages", 1), 500);
                // "movie" is only the fallback for hits lacking media_type; the loop below then
                // keeps movie and tv hits and drops every other type, so a page can hold fewer
                // items than TMDB returned.
                List<MediaItem> allItems = parseResults(res, "movie");
                java.util.List<MediaItem> filtered = new java.util.ArrayList<>();
                for (MediaItem item : allItems) {
                    String type = item.getMediaType();
                    if ("movie".equals(type) || "tv".equals(type)) {
                        filtered.add(item);
                    }
                }
                callback.onSuccess(filtered, currentPage, totalPages);
            } catch (Exception e) {
                callback.onError("Failed to parse search results");
            }
        });
    }

    // Overload for callers that only need the first page's items.
    public void searchMulti(String query, TMDBCallback callback) {
        // Delegates with page 1 and discards the page counts.
        searchMulti(query, 1, new TMDBPaginatedCallback() {
            @Override
            public void onSuccess(List<MediaItem> items, int page, int totalPages) {
                callback.onSuccess(items);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    /**
     * Display pages of 21 do not line up with TMDB's fixed 20-item pages, which is why
     * discoverMedia must split and stitch API pages.
     */
    public static final int DISPLAY_PAGE_SIZE = 21;
    private static final int TMDB_PAGE_SIZE = 20;

    public void discoverMedia(String mediaType, Map<String, String> queryParams, TMDBCallback callback) {
        discoverMedia(mediaType, queryParams, 1, new TMDBPaginatedCallback() {
            @Override
            public void onSuccess(List<MediaItem> items, int page, int totalPages) {
                callback.onSuccess(items);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    // Paginated variant: always loads full pages (21 items) regardless of the
    // underlying TMDB page size. If a requested page only sees a partial slice,
    // it fetches the continuation page from TMDB and fills the page. Reports at
    // least one total page; the item list may be shorter or empty at the end.
    public void discoverMedia(String mediaType, Map<String, String> queryParams, int page,
            TMDBPaginatedCallback callback) {
        CompletableFuture.runAsync(() -> {
            // Zero-based index of the first item on the display page; for page 2 it is 21.
            int globalStart = (page - 1) * DISPLAY_PAGE_SIZE;
            try {
                // For globalStart 21: apiPage = 21/20+1 = 2 and skip = 21%20 = 1, so the display
                // page begins at the second item of TMDB page 2.
                int apiPage = (globalStart / TMDB_PAGE_SIZE) + 1;
                int skip = globalStart % TMDB_PAGE_SIZE;

                java.util.List<MediaItem> collected = new java.util.ArrayList<>();
                int totalResults = 0;

                // Stops once 21 items are collected or TMDB's 500-page ceiling is passed;
                // continuing the page 2 example, 19 items come from API page 2 and 2 from API page
                // 3.
                while (collected.size() < DISPLAY_PAGE_SIZE && apiPage <= 500) {
                    // A fresh map per iteration lets the page parameter override any "page" entry
                    // in queryParams without mutating the caller's map.
                    Map<String, String> params = new HashMap<>();
                    if (queryParams != null) {
                        params.putAll(queryParams);
                    }
                    params.put("page", String.valueOf(apiPage));
                    // join blocks this worker thread, so API pages are fetched strictly one after
                    // another and in order.
                    String res = performGetRequest("/discover/" + mediaType, params).join();
                    if (res == null) {
                        // The throw routes a failed request on any iteration to onError,
                        // discarding items already collected.
                        throw new Exception("Failed to discover " + mediaType);
                    }
                    JSONObject root = new JSONObject(res);
                    // Keeps the previous count if a later response omits total_results.
                    totalResults = root.optInt("total_results", totalResults);
                    int apiTotalPages = Math.min(root.optInt("total_pages", 1), 500);

                    List<MediaItem> pageItems = parseResults(res, mediaType);
                    // Only the first API page fetched is offset by skip; continuation pages are
                    // read from their start.
                    int startIdx = (apiPage == (globalStart / TMDB_PAGE_SIZE) + 1) ? skip : 0;
                    for (int i = startIdx; i < pageItems.size() && collected.size() < DISPLAY_PAGE_SIZE; i++) {
                        collected.add(pageItems.get(i));
                    }

                    // On the last available API page the loop ends, so the final display page may
                    // hold fewer than 21 items or none.
                    if (apiPage >= apiTotalPages)
                        break;
                    apiPage++;
                }

                // For 95 total results this gives ceil(95/21) = 5 display pages; zero or a missing
                // count gives 1.
                int totalDisplayPages = totalResults <= 0 ? 1
                        : (int) Math.ceil((double) totalResults / DISPLAY_PAGE_SIZE);
                totalDisplayPages = Math.max(1, Math.min(totalDisplayPages, 500));
                // Reports the requested display page, not the TMDB page number used internally.
                callback.onSuccess(collected, page, totalDisplayPages);
            } catch (Exception e) {
                Log.e(TAG, "Discover paginated request failed", e);
                callback.onError("Failed to discover " + mediaType);
            }
        });
    }

    public void fetchDetails(String mediaType, int mediaId, TMDBDetailsCallback callback) {
        // The details JSON is handed over unparsed, leaving field extraction to the callback.
        performGetRequest("/" + mediaType + "/" + mediaId, null).thenAccept(res -> {
            if (res != null) {
                try {
                    callback.onSuccess(new JSONObject(res));
                } catch (Exception e) {
                    callback.onError("Failed to parse details JSON");
                }
            } else {
                callback.onError("Failed to fetch details for id: " + mediaId);
            }
        });
    }

    public void fetchRecommendations(String mediaType, int mediaId, TMDBCallback callback) {
        // Recommendations are parsed with mediaType as the fallback type for each item.
        performGetRequest("/" + mediaType + "/" + mediaId + "/recommendations", null).thenAccept(res -> {
            if (res != null) {
                callback.onSuccess(parseResults(res, mediaType));
            } else {
                callback.onError("Failed to fetch recommendations for " + mediaType + " id: " + mediaId);
            }
        });
    }

    // Fetch season episodes
    public void fetchTVSeasonEpisodes(int showId, int seasonNumber, TMDBDetailsCallback callback) {
        // Season responses are returned as raw JSON, like fetchDetails; parse errors and fetch
        // errors produce distinct messages.
        performGetRequest("/tv/" + showId + "/season/" + seasonNumber, null).thenAccept(res -> {
            if (res != null) {
                try {
                    callback.onSuccess(new JSONObject(res));
                } catch (Exception e) {
                    callback.onError("Failed to parse season JSON");
                }
            } else {
                callback.onError("Failed to fetch season " + seasonNumber + " for show " + showId);
            }
        });
    }
}
