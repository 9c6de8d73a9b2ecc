/*
 * Stand-in for the app's network hosts: the settings and channel file hosts (content.example,
 * channels.example, media-host.example, streams.example), the M3U lists (iptv-org.github.io), the
 * CDN events and channels API (api.cdnlivetv.tv), the TMDB API (api.themoviedb.org) and its image
 * host, and the embed and download sites. One HTTPS server on 127.0.0.1:443 answers for all of
 * them by the Host header, from a data folder laid out by host:
 * - every host but api.themoviedb.org serves dataDir/<host>/<path> (query ignored, 404 when
 *   missing); a path naming a folder serves its index.html or index.json;
 * - api.themoviedb.org computes its answers from dataDir/api.themoviedb.org/catalogue.json
 *   ({"genres": [{id, name}], "movies": [...], "shows": [... with "seasons": [{season_number,
 *   episodes: [{episode_number, name, overview}]}]], "people": [{id, name}]} (found by
 *   search/multi only), read again on every request.
 * TLS comes from the PKCS12 key store named by -Dstubs.keystore (password -Dstubs.keystore.password,
 * default "changeit").
 */
package com.valvolin.trailmark.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NetworkStandIn {
    private static final String TMDB_HOST = "api.themoviedb.org";
    private static final int PAGE_SIZE = 20;
    /** The fields TMDBApiClient.parseResults reads from a list item. */
    private static final String[] LIST_FIELDS = {"id", "title", "name", "overview", "poster_path",
            "backdrop_path", "genre_ids", "release_date", "first_air_date", "vote_average"};
    private static final Map<String, String> CONTENT_TYPES = Map.of("json", "application/json",
            "m3u", "audio/x-mpegurl", "m3u8", "application/vnd.apple.mpegurl", "html", "text/html; charset=utf-8",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "mp4", "video/mp4",
            "mpd", "application/dash+xml");
    private static final byte[] NOT_FOUND = ("{\"success\":false,\"status_code\":34,"
            + "\"status_message\":\"The resource you requested could not be found.\"}").getBytes(StandardCharsets.UTF_8);

    private final Path dataDir;
    private final HttpsServer server;
    private final ExecutorService executor;

    private NetworkStandIn(Path dataDir, HttpsServer server, ExecutorService executor) {
        this.dataDir = dataDir;
        this.server = server;
        this.executor = executor;
    }

    public static NetworkStandIn start(Path dataDir) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubs.keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.address", "127.0.0.1")), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "NetworkStandIn");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        NetworkStandIn standIn = new NetworkStandIn(dataDir.toAbsolutePath().normalize(), server, executor);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            // No API key, bearer token or language parameter is checked or used here, whereas real
            // TMDB rejects unauthenticated calls with 401 and localizes text by language.
            if (TMDB_HOST.equals(host)) {
                JsonObject answer = tmdb(path.replaceFirst("^/3/", "/"), query(exchange.getRequestURI()));
                if (answer == null) {
                    send(exchange, 404, "application/json", NOT_FOUND);
                } else {
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                serveFile(exchange, host, path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // --- File hosts ---

    private void serveFile(HttpExchange exchange, String host, String path) throws IOException {
        Path file = dataDir.resolve(host).resolve(path.substring(1)).normalize();
        if (Files.isDirectory(file)) {
            file = Files.exists(file.resolve("index.html")) ? file.resolve("index.html") : file.resolve("index.json");
        }
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file));
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        return CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT),
                "application/octet-stream");
    }

    // --- TMDB ---

    /** Answers one TMDB v3 path (without the /3 prefix), or null for 404. */
    private JsonObject tmdb(String path, Map<String, String> query) throws IOException {
        JsonObject catalogue;
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(TMDB_HOST).resolve("catalogue.json"))) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String[] p = path.substring(1).split("/");
        int page = Integer.parseInt(query.getOrDefault("page", "1"));

        // The time window in the last segment (day or week) is ignored, and the order is plain
        // popularity rather than TMDB's trending measure.
        if (p.length == 3 && p[0].equals("trending")) {
            List<JsonObject> items = p[1].equals("all") ? allItems(catalogue) : items(catalogue, p[1]);
            return page(sorted(items, "popularity", true), page, true);
        }
        // Matching is a plain lower-cased substring test on title or name only, not TMDB's search
        // ranking; hits are then ordered by popularity, and an empty query finds nothing.
        if (p.length == 2 && p[0].equals("search") && p[1].equals("multi")) {
            String text = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<JsonObject> hits = new ArrayList<>();
            List<JsonObject> candidates = allItems(catalogue);
            for (JsonElement person : array(catalogue, "people")) {
                person.getAsJsonObject().addProperty("media_type", "person");
                candidates.add(person.getAsJsonObject());
            }
            for (JsonObject item : candidates) {
                if (!text.isEmpty() && (string(item, "title").contains(text) || string(item, "name").contains(text))) {
                    hits.add(item);
                }
            }
            return page(sorted(hits, "popularity", true), page, true);
        }
        // Only with_genres, .gte/.lte bounds and sort_by act here; other discover filters, such as
        // without_genres or with_original_language, are ignored, so every item passes them.
        if (p.length == 2 && p[0].equals("discover")) {
            return page(discover(items(catalogue, p[1]), query), page, false);
        }
        if (p.length < 2 || !(p[0].equals("movie") || p[0].equals("tv"))) {
            return null;
        }

        List<JsonObject> items = items(catalogue, p[0]);
        String dateField = p[0].equals("movie") ? "release_date" : "first_air_date";
        if (p.length == 2) {
            switch (p[1]) {
                case "popular":
                    return page(sorted(items, "popularity", true), page, false);
                case "top_rated":
                    return page(sorted(items, "vote_average", true), page, false);
                // Here every title dated today or earlier counts, however old, whereas TMDB limits
                // now_playing to a current theatrical window and on_the_air to shows airing in the
                // coming week.
                case "now_playing":
                case "on_the_air":
                    // Out by today: newest first.
                    String today = LocalDate.now().toString();
                    items.removeIf(item -> string(item, dateField).isEmpty() || string(item, dateField).compareTo(today) > 0);
                    return page(sorted(items, dateField, true), page, false);
                default:
                    break;
            }
        }

        JsonObject item = null;
        for (JsonObject candidate : items) {
            if (candidate.get("id").getAsString().equals(p[1])) {
                item = candidate;
                break;
            }
        }
        if (item == null) {
            return null;
        }
        if (p.length == 2) {
            return details(catalogue, item, p[0]);
        }
        // Recommendations are just other items of the same media type that share any genre,
        // ordered by popularity, not TMDB's own recommendation results.
        if (p.length == 3 && p[2].equals("recommendations")) {
            List<JsonObject> related = new ArrayList<>();
            for (JsonObject other : items) {
                if (other != item && sharesGenre(item, other)) {
                    related.add(other);
                }
            }
            return page(sorted(related, "popularity", true), page, true);
        }
        // The answer holds only the season's episodes array, without the season's own name, air
        // date or id that TMDB also returns.
        if (p.length == 4 && p[0].equals("tv") && p[2].equals("season")) {
            for (JsonElement season : array(item, "seasons")) {
                if (season.getAsJsonObject().get("season_number").getAsString().equals(p[3])) {
                    JsonObject answer = new JsonObject();
                    answer.add("episodes", array(season.getAsJsonObject(), "episodes"));
                    return answer;
                }
            }
        }
        return null;
    }

    /** The catalogue's movies ("movie") or shows ("tv"), each marked with its media_type; none for other types. */
    private static List<JsonObject> items(JsonObject catalogue, String mediaType) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : array(catalogue, mediaType.equals("movie") ? "movies" : mediaType.equals("tv") ? "shows" : "")) {
            JsonObject item = element.getAsJsonObject();
            item.addProperty("media_type", mediaType);
            items.add(item);
        }
        return items;
    }

    private static List<JsonObject> allItems(JsonObject catalogue) {
        List<JsonObject> items = items(catalogue, "movie");
        items.addAll(items(catalogue, "tv"));
        return items;
    }

    /** with_genres (comma: all of, pipe: any of), date or value bounds (.gte/.lte) and sort_by. */
    private static List<JsonObject> discover(List<JsonObject> items, Map<String, String> query) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject item : items) {
            boolean keep = true;
            for (String allOf : query.getOrDefault("with_genres", "").split(",")) {
                if (allOf.trim().isEmpty()) {
                    continue;
                }
                boolean anyOf = false;
                for (String genre : allOf.split("\\|")) {
                    anyOf |= array(item, "genre_ids").contains(new JsonPrimitive(Integer.parseInt(genre.trim())));
                }
                keep &= anyOf;
            }
            for (Map.Entry<String, String> entry : query.entrySet()) {
                String key = entry.getKey();
                if (key.endsWith(".gte") || key.endsWith(".lte")) {
                    JsonElement value = item.get(field(key.substring(0, key.length() - 4)));
                    int order = compare(value, new JsonPrimitive(entry.getValue()));
                    keep &= value != null && (key.endsWith(".gte") ? order >= 0 : order <= 0);
                }
            }
            if (keep) {
                hits.add(item);
            }
        }
        String sortBy = query.getOrDefault("sort_by", "popularity.desc");
        int dot = sortBy.lastIndexOf('.');
        return sorted(hits, field(sortBy.substring(0, Math.max(dot, 0))), sortBy.endsWith(".desc"));
    }

    /** Maps a discover parameter's field name to the catalogue's. */
    private static String field(String name) {
        return name.equals("primary_release_date") ? "release_date" : name;
    }

    /**
     * Details carry only the list fields present, plus genres (and number_of_seasons for tv), far
     * fewer than a real TMDB details answer, which also has fields such as status and tagline.
     */
    private static JsonObject details(JsonObject catalogue, JsonObject item, String mediaType) {
        JsonObject answer = new JsonObject();
        for (String field : LIST_FIELDS) {
            if (item.has(field) && !field.equals("genre_ids")) {
                answer.add(field, item.get(field));
            }
        }
        JsonArray genres = new JsonArray();
        for (JsonElement genre : array(catalogue, "genres")) {
            if (array(item, "genre_ids").contains(genre.getAsJsonObject().get("id"))) {
                genres.add(genre);
            }
        }
        answer.add("genres", genres);
        if (mediaType.equals("tv")) {
            answer.addProperty("number_of_seasons", array(item, "seasons").size());
        }
        return answer;
    }

    private static boolean sharesGenre(JsonObject a, JsonObject b) {
        for (JsonElement genre : array(a, "genre_ids")) {
            if (array(b, "genre_ids").contains(genre)) {
                return true;
            }
        }
        return false;
    }

    /** One TMDB page of 20: page, results (list fields, plus media_type if asked), totals. */
    private static JsonObject page(List<JsonObject> items, int page, boolean withMediaType) {
        JsonArray results = new JsonArray();
        // Any page number is accepted, and one past the end gives empty results, whereas TMDB
        // rejects pages above 500.
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < items.size() && i < page * PAGE_SIZE; i++) {
            JsonObject item = items.get(i);
            JsonObject result = new JsonObject();
            for (String field : LIST_FIELDS) {
                if (item.has(field)) {
                    result.add(field, item.get(field));
                }
            }
            if (withMediaType) {
                result.add("media_type", item.get("media_type"));
            }
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("page", page);
        answer.add("results", results);
        answer.addProperty("total_pages", Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        answer.addProperty("total_results", items.size());
        return answer;
    }

    private static List<JsonObject> sorted(List<JsonObject> items, String field, boolean descending) {
        Comparator<JsonObject> order = (a, b) -> compare(a.get(field), b.get(field));
        items.sort(descending ? order.reversed() : order);
        return items;
    }

    /** Numbers by value, anything else as text; a missing value comes first. */
    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || a.isJsonNull() || b == null || b.isJsonNull()) {
            return Boolean.compare(a != null && !a.isJsonNull(), b != null && !b.isJsonNull());
        }
        if (a.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        return array != null ? array : new JsonArray();
    }

    /** The value as lower-case text, "" when missing. */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
