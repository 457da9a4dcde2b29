/*
 * Stand-in for the app's content server (the real one is not part of this project): a small
 * working server on the JDK's com.sun.net.httpserver that answers the calls of
 * com.master.pkmaster.data.HttpRequester (paths in support.ApiUrls) from its own data folder,
 * stubs/server-data (or the folder named by -Dcontentserver.data / the second argument):
 *   categories.tsv       Id, Cat_Name, Tab (0 status themes, 1 story themes)
 *   themes.tsv           one theme table; SoundName also names its media: media/thumbs/<n>.png,
 *                        media/sounds/<n>.mp3, media/bundles/<n>.bundle
 *   videos.tsv           community videos: media/videos/<file>.mp4 and media/thumbs/<file>.png
 *   song_categories.tsv, songs.tsv   songs: media/songs/<file>.mp3
 *   settings.properties  ad frequencies and the key the story theme list accepts
 * Every answer is computed from these tables and the request; sizes come from the media files,
 * media URLs from the request's Host; the "theme used" counters start at Theme_Counter and count
 * up while the server runs. Media are served from an offset ("Range: bytes=N-": 206, Content-Range).
 *
 * Standalone: java stubs/java/contentserver/ContentServer.java [port]   (default 8080)
 * In-process: ContentServer.start(0) returns the free port it took; ContentServer.stop().
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    public static final int DEFAULT_PORT = 8080;

    private static HttpServer server;

    private final File dataDir;
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            System.setProperty("contentserver.data", args[1]);
        }
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Content server on http://localhost:" + port + "/ (data: " + dataFolder() + ")");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        ContentServer content = new ContentServer(dataFolder());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", content::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static File dataFolder() {
        return new File(System.getProperty("contentserver.data", "stubs/server-data")).getAbsoluteFile();
    }

    ContentServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (Map<String, String> theme : table("themes.tsv")) {
            counters.put(theme.get("Id"), Integer.parseInt(theme.get("Theme_Counter")));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
                return;
            }
            Map<String, String> p = params(ex);
            switch (path) {
                case "/theme/categories": json(ex, themeCategories(ex, p)); break;
                case "/theme/category": json(ex, singleCategory(ex, p)); break;
                case "/theme/list": themeList(ex, p); break;
                case "/theme/used":
                case "/story/used": themeUsed(ex, p); break;
                case "/video/list": json(ex, videoList(ex)); break;
                case "/song/categories": json(ex, songCategories()); break;
                case "/song/list": json(ex, songList(ex, p)); break;
                default: send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- answers

    /** Categories of one tab, and the newly released themes in them as "newTheme". */
    private Map<String, Object> themeCategories(HttpExchange ex, Map<String, String> p) throws IOException {
        String tab = p.getOrDefault("tab_id", "0");
        List<Object> cats = new ArrayList<>();
        List<Object> newThemes = new ArrayList<>();
        for (Map<String, String> cat : table("categories.tsv")) {
            if (!cat.get("Tab").equals(tab)) {
                continue;
            }
            cats.add(category(cat));
            for (Map<String, String> theme : themesOf(cat.get("Id"))) {
                if (Boolean.parseBoolean(theme.get("isNewRealise"))) {
                    newThemes.add(theme(ex, theme));
                }
            }
        }
        Map<String, Object> out = object("data", cats);
        out.put("newTheme", newThemes);
        return out;
    }

    private Map<String, Object> singleCategory(HttpExchange ex, Map<String, String> p) throws IOException {
        String catId = String.valueOf(Integer.parseInt(p.getOrDefault("cat_id", "-1")));
        List<Object> themes = new ArrayList<>();
        for (Map<String, String> theme : themesOf(catId)) {
            themes.add(theme(ex, theme));
        }
        return object("data", themes);
    }

    /**
     * The story theme list: the story categories with their themes, or "Not change in theme" when
     * no theme was updated after the posted timestamp (yyyy-MM-dd HH:mm:ss).
     */
    private void themeList(HttpExchange ex, Map<String, String> p) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "settings.properties"))) {
            settings.load(in);
        }
        if (!settings.getProperty("key").equals(p.get("key"))) {
            send(ex, 403, "text/plain", "Wrong key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String since = p.getOrDefault("timestamp", "");
        boolean changed = false;
        List<Object> data = new ArrayList<>();
        for (Map<String, String> cat : table("categories.tsv")) {
            if (!cat.get("Tab").equals("1")) {
                continue;
            }
            List<Object> themes = new ArrayList<>();
            for (Map<String, String> theme : themesOf(cat.get("Id"))) {
                changed |= theme.get("Updated").compareTo(since) > 0;
                themes.add(theme(ex, theme));
            }
            Map<String, Object> entry = category(cat);
            entry.put("themes", themes);
            data.add(entry);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[]{"previewbackad", "apicalltime", "nativeadplace"}) {
            out.put(key, settings.getProperty(key));
        }
        out.put("message", changed ? "Theme list changed" : "Not change in theme");
        out.put("data", changed ? data : new ArrayList<>());
        json(ex, out);
    }

    /** Counts one use of a theme and answers its new count. */
    private void themeUsed(HttpExchange ex, Map<String, String> p) throws IOException {
        String id = String.valueOf(Integer.parseInt(p.getOrDefault("id", "0")));
        Integer count = counters.computeIfPresent(id, (k, v) -> v + 1);
        if (count == null) {
            send(ex, 404, "text/plain", ("No theme " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> out = object("Id", Integer.parseInt(id));
        out.put("Theme_Counter", String.valueOf(count));
        json(ex, out);
    }

    private Map<String, Object> videoList(HttpExchange ex) throws IOException {
        List<Object> videos = new ArrayList<>();
        for (Map<String, String> row : table("videos.tsv")) {
            String file = row.get("file");
            Map<String, Object> v = object("video_id", Integer.parseInt(row.get("video_id")));
            v.put("episodeName", row.get("episodeName"));
            v.put("videoUrl", url(ex, "videos/" + file + ".mp4"));
            v.put("videoSize", String.valueOf(size("videos/" + file + ".mp4")));
            v.put("thumbUrl", url(ex, "thumbs/" + file + ".png"));
            v.put("noOfLikes", row.get("noOfLikes"));
            videos.add(v);
        }
        return object("data", videos);
    }

    private Map<String, Object> songCategories() throws IOException {
        return object("data", new ArrayList<Object>(table("song_categories.tsv")));
    }

    private Map<String, Object> songList(HttpExchange ex, Map<String, String> p) throws IOException {
        String catId = String.valueOf(Integer.parseInt(p.getOrDefault("cat_id", "-1")));
        List<Object> songs = new ArrayList<>();
        for (Map<String, String> row : table("songs.tsv")) {
            if (!row.get("Sound_Category_Id").equals(catId)) {
                continue;
            }
            String media = "songs/" + row.get("file") + ".mp3";
            Map<String, Object> s = object("Sound_Id", row.get("Sound_Id"));
            s.put("Sound_Category_Id", catId);
            s.put("Sound_Name", row.get("Sound_Name"));
            s.put("Sound_File", url(ex, media));
            s.put("Sound_Size", String.valueOf(size(media)));
            s.put("Duration", row.get("Duration"));
            songs.add(s);
        }
        return object("data", songs);
    }

    private Map<String, Object> category(Map<String, String> cat) {
        Map<String, Object> out = object("Id", Integer.parseInt(cat.get("Id")));
        out.put("Cat_Name", cat.get("Cat_Name"));
        return out;
    }

    private Map<String, Object> theme(HttpExchange ex, Map<String, String> row) {
        String media = row.get("SoundName");
        Map<String, Object> t = object("Id", Integer.parseInt(row.get("Id")));
        t.put("Is_Preimum", row.get("Is_Preimum"));
        t.put("Thumnail_Big", url(ex, "thumbs/" + media + ".png"));
        t.put("Theme_Name", row.get("Theme_Name"));
        t.put("GameobjectName", row.get("GameobjectName"));
        t.put("Theme_Bundle", url(ex, "bundles/" + media + ".bundle"));
        for (String key : new String[]{"NoOfImages", "Height", "Width", "VideoOrCard"}) {
            t.put(key, row.get(key));
        }
        t.put("Theme_Counter", String.valueOf(counters.get(row.get("Id"))));
        t.put("SoundFile", url(ex, "sounds/" + media + ".mp3"));
        t.put("SoundName", media);
        t.put("sound_size", size("sounds/" + media + ".mp3"));
        t.put("bundle_size", size("bundles/" + media + ".bundle"));
        t.put("App_Version", row.get("App_Version"));
        t.put("isNewRealise", Boolean.parseBoolean(row.get("isNewRealise")));
        return t;
    }

    private List<Map<String, String>> themesOf(String catId) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> theme : table("themes.tsv")) {
            if (theme.get("Cat_Id").equals(catId)) {
                out.add(theme);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- media with Range

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private void media(HttpExchange ex, String name) throws IOException {
        File root = new File(dataDir, "media").getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                from = Long.parseLong(m.group(1));
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        long count = to - from + 1;
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private long size(String media) {
        return new File(new File(dataDir, "media"), media).length();
    }

    private static String url(HttpExchange ex, String media) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/media/" + media;
    }

    // ---------------------------------------------------------------- tables, parameters, JSON

    /** Reads a tab-separated table whose first line names the columns. */
    private List<Map<String, String>> table(String name) throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** Query parameters plus, for a POST, the form fields of the body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }

    private static Map<String, Object> object(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put(key, value);
        return out;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object item : (List<?>) value) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
