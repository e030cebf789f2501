/*
 * Stand-in for the app's content server, written from what the app sends and
 * parses: the feeds by type with pages and top tracks, an album's tracks, the search URL it hands
 * out, the play and favourite counters, the comment endpoint, Last.fm's artist.getinfo (under
 * /lastfm), and the thumbnails and streams it links to. It answers from a catalogue data file
 * (stubs/server/catalogue.json) and logs each request it answers.
 * Run on its own: java -cp <classes>:<gson.jar> stub.server.ContentServer <port> [catalogue]
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

    // JSON keys of the app's requests (RequestJson with AppConstants.KEY_*)
    static final String KEY_QUERY_TYPE = "query_type";
    static final String KEY_SEARCH_VALUE = "search_value";
    static final String SEARCH_PAGE_SIZE = "10";

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject catalogue;
    private final List<JsonObject> albums = new ArrayList<>();
    private final Map<String, JsonObject> tracks = new HashMap<>();
    private final Map<String, JsonObject> albumOfTrack = new HashMap<>();
    private final byte[] thumbnail;
    private int comments;

    private ContentServer(int port, File catalogueFile) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(catalogueFile.toPath()), StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (int i = 0; i < catalogue.getAsJsonArray("albums").size(); i++) {
            JsonObject album = catalogue.getAsJsonArray("albums").get(i).getAsJsonObject();
            albums.add(album);
            for (int k = 0; k < album.getAsJsonArray("tracks").size(); k++) {
                JsonObject track = album.getAsJsonArray("tracks").get(k).getAsJsonObject();
                tracks.put(track.get("id").getAsString(), track);
                albumOfTrack.put(track.get("id").getAsString(), album);
            }
        }
        thumbnail = Files.readAllBytes(new File("stubs/server/thumb.png").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8), "error " + e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Starts the server on the port (0: any free port) with the catalogue file. */
    public static ContentServer start(int port, File catalogue) {
        try {
            return new ContentServer(port, catalogue);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        ContentServer server = start(port, file);
        System.out.println("content server on http://127.0.0.1:" + server.getPort() + " (Last.fm under /lastfm), catalogue " + file);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (form.containsKey("data")) {
                api(exchange, base, form.get("data"));
            } else if (form.containsKey("content")) {
                synchronized (this) {
                    comments++;
                }
                JsonObject result = new JsonObject();
                result.addProperty("status", 1);
                result.addProperty("id", comments);
                sendJson(exchange, 200, result, "comment #" + comments + " from " + form.get("email") + " (" + form.get("type") + "): "
                        + form.get("subject") + " / " + form.get("content"));
            } else {
                sendJson(exchange, 400, error(0, "no data"), "no data field");
            }
        } else if (path.equals("/search")) {
            search(exchange, base, query);
        } else if (path.startsWith("/lastfm")) {
            lastfm(exchange, base, query);
        } else if (path.startsWith("/thumb/")) {
            send(exchange, 200, "image/png", thumbnail, "thumbnail");
        } else if (path.startsWith("/stream/") && tracks.containsKey(path.substring(8))) {
            send(exchange, 200, "audio/wav", wav(tracks.get(path.substring(8)).get("duration").getAsInt()), "stream of track " + path.substring(8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), "not found");
        }
    }

    /** The form field "data": URL-safe Base64 of RequestJson's JSON; the answer goes in the envelope. */
    private void api(HttpExchange exchange, String base, String data) throws IOException {
        JsonObject request = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(
                data.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject payload = new JsonObject();
        String summary;
        if (request.has("action_type")) {
            String id = request.get("item_id").getAsString();
            String action = request.get("action_type").getAsString();
            JsonObject track = tracks.get(id);
            if (track == null || !(action.equals("playback_count") || action.equals("favoritings_count"))) {
                sendJson(exchange, 404, error(0, "unknown item or action"), "action " + action + " on unknown item " + id);
                return;
            }
            synchronized (this) {
                if (action.equals("playback_count")) {
                    track.addProperty("plays", track.get("plays").getAsInt() + 1);
                    track.addProperty("month", track.get("month").getAsInt() + 1);
                } else {
                    track.addProperty("likes", track.get("likes").getAsInt() + 1);
                }
            }
            payload.addProperty("service_status", 1);
            payload.addProperty("item_id", id);
            payload.addProperty(action, track.get(action.equals("playback_count") ? "plays" : "likes").getAsInt());
            summary = "action " + action + " on track " + id + " -> " + payload.get(action);
        } else if (catalogue.get("service_status").getAsInt() == 0) {
            payload.addProperty("service_status", 0);
            summary = "service off";
        } else if (request.has(KEY_QUERY_TYPE)) {
            summary = feed(payload, base, request.get(KEY_QUERY_TYPE).getAsString(), request);
        } else if (request.has(KEY_SEARCH_VALUE)) {
            summary = album(payload, base, request.get(KEY_SEARCH_VALUE).getAsString(), request);
        } else {
            sendJson(exchange, 400, error(0, "unknown request"), "unknown request " + request);
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("data", Base64.getUrlEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        sendJson(exchange, 200, envelope, summary);
    }

    /** A feed (new, hot, top_month): a page of its albums, and on page 1 its top tracks. */
    private synchronized String feed(JsonObject payload, String base, String type, JsonObject request) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject album : albums) {
            if (!type.equals("top_month") || sum(album, "month") > 0) {
                list.add(album);
            }
        }
        final String counter = type.equals("top_month") ? "month" : "plays";
        if (type.equals("new")) {
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return b.get("added").getAsString().compareTo(a.get("added").getAsString());
                }
            });
        } else if (type.equals("hot") || type.equals("top_month")) {
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Integer.compare(sum(b, counter), sum(a, counter));
                }
            });
        } else {
            list.clear();
        }
        settings(payload, base);
        int page = Integer.parseInt(request.get("page").getAsString());
        int limit = Integer.parseInt(request.get("limit").getAsString());
        JsonArray items = new JsonArray();
        for (JsonObject album : page(list, page, limit, payload)) {
            JsonObject item = new JsonObject();
            item.addProperty("play_list_id", album.get("id").getAsString());
            item.addProperty("name", album.get("name").getAsString());
            item.addProperty("artist", album.get("artist").getAsString());
            item.addProperty("thumb", base + "/thumb/album/" + album.get("id").getAsString() + ".png");
            item.addProperty("is_download", album.get("is_download").getAsInt());
            item.addProperty("playback_count", sum(album, "plays"));
            items.add(item);
        }
        payload.add("list_items", items);
        if (page == 1 && !list.isEmpty()) {
            List<JsonObject> top = new ArrayList<>();
            for (JsonObject album : list) {
                for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) {
                    top.add(album.getAsJsonArray("tracks").get(i).getAsJsonObject());
                }
            }
            Collections.sort(top, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Integer.compare(b.get(counter).getAsInt(), a.get(counter).getAsInt());
                }
            });
            JsonObject topPlay = new JsonObject();
            topPlay.addProperty("view_now", base + "/stream/{VIEWID}");
            topPlay.add("list_items", trackItems(base, top.subList(0, Math.min(catalogue.get("top_count").getAsInt(), top.size()))));
            payload.add("top_play", topPlay);
        }
        return "feed " + type + " page " + page + "/" + payload.get("total_page") + " -> " + items.size() + " albums";
    }

    /** An album's tracks (search_value = its play_list_id), a page at a time. */
    private synchronized String album(JsonObject payload, String base, String id, JsonObject request) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject album : albums) {
            if (album.get("id").getAsString().equals(id)) {
                for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) {
                    list.add(album.getAsJsonArray("tracks").get(i).getAsJsonObject());
                }
            }
        }
        int page = Integer.parseInt(request.get("page").getAsString());
        payload.addProperty("service_status", 1);
        payload.addProperty("view_now", base + "/stream/{VIEWID}");
        JsonArray items = trackItems(base, page(list, page, Integer.parseInt(request.get("limit").getAsString()), payload));
        payload.add("list_items", items);
        return "album " + id + " page " + page + "/" + payload.get("total_page") + " -> " + items.size() + " tracks";
    }

    /** The search URL handed out in url_search: plain JSON with collection, total_results, next_href. */
    private void search(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        if (!catalogue.get("client_id").getAsString().equals(query.get("client_id"))) {
            sendJson(exchange, 401, error(401, "client_id missing or wrong"), "search without client_id");
            return;
        }
        String q = query.containsKey("q") ? query.get("q") : "";
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        synchronized (this) {
            for (JsonObject album : albums) {
                for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) {
                    JsonObject track = album.getAsJsonArray("tracks").get(i).getAsJsonObject();
                    String text = (track.get("title").getAsString() + " " + artist(album, track) + " "
                            + album.get("name").getAsString()).toLowerCase(Locale.ROOT);
                    boolean match = !q.trim().isEmpty();
                    for (String word : words) {
                        match = match && text.contains(word);
                    }
                    if (match) {
                        found.add(track);
                    }
                }
            }
        }
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = Integer.parseInt(query.containsKey("limit") ? query.get("limit") : SEARCH_PAGE_SIZE);
        JsonArray collection = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            JsonObject track = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", track.get("id").getAsString());
            item.addProperty("item_id", track.get("id").getAsString());
            item.addProperty("title", track.get("title").getAsString());
            item.addProperty("artist", artist(albumOfTrack.get(track.get("id").getAsString()), track));
            item.addProperty("playback_count", track.get("plays").getAsInt());
            item.addProperty("likes_count", track.get("likes").getAsInt());
            item.addProperty("downloadable", albumOfTrack.get(track.get("id").getAsString()).get("is_download").getAsInt() == 1);
            collection.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("collection", collection);
        result.addProperty("total_results", found.size());
        // the next page's address, without the client_id (the app appends search_next); a last page has none
        if (offset + limit < found.size()) {
            result.addProperty("next_href", base + "/search?q=" + URLEncoder.encode(q, "UTF-8") + "&limit=" + limit + "&offset=" + (offset + limit));
        }
        sendJson(exchange, 200, result, "search \"" + q + "\" offset " + offset + " -> " + collection.size() + " of " + found.size());
    }

    /** Last.fm's artist.getinfo for the catalogue's artists; images are the server's thumbnails. */
    private void lastfm(HttpExchange exchange, String base, Map<String, String> query) throws IOException {
        // Any api_key is accepted and the format parameter is ignored, so every answer here is
        // JSON; Last.fm itself rejects a request without a valid api_key and answers in XML unless
        // format=json is asked for.
        if (!"artist.getinfo".equals(query.get("method"))) {
            sendJson(exchange, 400, error(3, "Invalid Method - No method with that name in this package"), "lastfm " + query.get("method"));
            return;
        }
        // Only artists named on the catalogue's tracks or albums are known here, matched
        // case-insensitively against the trimmed name, so any other artist gets error 6; Last.fm
        // looks the name up in its own database.
        String name = query.containsKey("artist") ? query.get("artist") : "";
        String found = null;
        for (JsonObject album : albums) {
            for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) {
                String artist = artist(album, album.getAsJsonArray("tracks").get(i).getAsJsonObject());
                if (!artist.isEmpty() && artist.equalsIgnoreCase(name.trim())) {
                    found = artist;
                }
            }
        }
        if (found == null) {
            sendJson(exchange, 200, error(6, "The artist you supplied could not be found"), "lastfm artist.getinfo \"" + name + "\" -> not found");
            return;
        }
        JsonArray images = new JsonArray();
        for (String size : new String[]{"small", "medium", "large", "extralarge", "mega"}) {
            JsonObject image = new JsonObject();
            image.addProperty("#text", base + "/thumb/artist/" + URLEncoder.encode(found, "UTF-8") + "-" + size + ".png");
            image.addProperty("size", size);
            images.add(image);
        }
        // The artist object holds only name and image, unlike Last.fm's artist.getinfo, which also
        // returns fields such as url, stats and bio.
        JsonObject artist = new JsonObject();
        artist.addProperty("name", found);
        artist.add("image", images);
        JsonObject result = new JsonObject();
        result.add("artist", artist);
        sendJson(exchange, 200, result, "lastfm artist.getinfo \"" + name + "\" -> " + found);
    }

    private void settings(JsonObject payload, String base) {
        payload.addProperty("service_status", 1);
        payload.addProperty("default_icon", base + "/thumb/default.png");
        payload.addProperty("url_search", base + "/search?client_id=" + catalogue.get("client_id").getAsString() + "&q=KEY_SEARCH&limit=" + SEARCH_PAGE_SIZE);
        payload.addProperty("search_next", "&client_id=" + catalogue.get("client_id").getAsString());
        payload.addProperty("url_search_play", base + "/stream/{TRACK_ID}");
    }

    /** One page (1-based) of the list; writes total_page and current_page. */
    private static List<JsonObject> page(List<JsonObject> list, int page, int limit, JsonObject payload) {
        payload.addProperty("total_page", (list.size() + limit - 1) / limit);
        payload.addProperty("current_page", page);
        int from = Math.min(list.size(), (page - 1) * limit);
        return list.subList(from, Math.min(list.size(), from + limit));
    }

    private JsonArray trackItems(String base, List<JsonObject> list) {
        JsonArray items = new JsonArray();
        for (JsonObject track : list) {
            String id = track.get("id").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("view_id", id);
            item.addProperty("item_id", id);
            item.addProperty("title", track.get("title").getAsString());
            item.addProperty("artist", artist(albumOfTrack.get(id), track));
            item.addProperty("thumb", base + "/thumb/album/" + albumOfTrack.get(id).get("id").getAsString() + ".png");
            item.addProperty("playback_count", track.get("plays").getAsInt());
            item.addProperty("favoritings_count", track.get("likes").getAsInt());
            item.addProperty("is_download", albumOfTrack.get(id).get("is_download").getAsInt());
            items.add(item);
        }
        return items;
    }

    private static String artist(JsonObject album, JsonObject track) {
        return track.has("artist") ? track.get("artist").getAsString() : album.get("artist").getAsString();
    }

    private static int sum(JsonObject album, String counter) {
        int total = 0;
        for (int i = 0; i < album.getAsJsonArray("tracks").size(); i++) {
            total += album.getAsJsonArray("tracks").get(i).getAsJsonObject().get(counter).getAsInt();
        }
        return total;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        error.addProperty("message", message);
        return error;
    }

    /** A quiet 440 Hz tone, 8 kHz 8-bit mono WAV, of the track's length. */
    private static byte[] wav(int seconds) {
        int n = seconds * 8000;
        byte[] wav = new byte[44 + n];
        String header = "RIFF....WAVEfmt ....";
        for (int i = 0; i < 16; i++) {
            wav[i] = (byte) header.charAt(i);
        }
        int[][] fields = {{4, 36 + n}, {16, 16}, {20, 1 | (1 << 16)}, {24, 8000}, {28, 8000}, {32, 1 | (8 << 16)}, {40, n}};
        for (int[] field : fields) {
            for (int b = 0; b < 4; b++) {
                wav[field[0] + b] = (byte) (field[1] >> (8 * b));
            }
        }
        wav[36] = 'd'; wav[37] = 'a'; wav[38] = 't'; wav[39] = 'a';
        for (int i = 0; i < n; i++) {
            wav[44 + i] = (byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / 8000));
        }
        return wav;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body, String summary) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), summary);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String summary) throws IOException {
        System.out.println("[content-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status + ": " + summary);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
