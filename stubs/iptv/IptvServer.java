/*
 * Stand-in IPTV server for trying and testing the app on this machine: a small working replacement
 * for an Xtream Codes style provider, built on the JDK's HTTP server. Every answer is computed from
 * the data file (users, categories, live channels, movies, series, episodes, programmes) and the
 * request. It serves player_api.php (login, categories, streams filtered by category_id, series
 * info, short EPG with Base64 text), get.php (M3U playlist with url-tvg), xmltv.php, a placeholder
 * PNG logo, and streams under /live, /movie and /series: HLS playlists (live ones without ENDLIST,
 * VOD ones with ENDLIST) and small MPEG-TS segment bodies. A channel marked m3u8only answers 404
 * at its .ts address, and one marked forbidden answers 403.
 *
 * Run from the project root: java stubs/iptv/IptvServer.java PORT [DATA_FILE]
 */
package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Every /logo/ address gets this one 32x32 solid-colour PNG whatever the id, where a real provider
 * serves each item's own artwork.
 */
public final class IptvServer {
    final List<String[]> rows = new ArrayList<>();
    final byte[] logo;

    IptvServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB); java.awt.Graphics2D g = image.createGraphics(); g.setColor(new Color(0x38D8CE)); g.fillRect(0, 0, 32, 32); g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream(); ImageIO.write(image, "png", png); logo = png.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/iptv/iptv.tsv"));
        System.out.println("IPTV stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static HttpServer start(int port, Path data) throws IOException {
        IptvServer iptv = new IptvServer(data); HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> { try { iptv.handle(exchange); } catch (Exception e) { iptv.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } finally { exchange.close(); } });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4)); server.start(); return server;
    }

    List<String[]> all(String kind) { List<String[]> out = new ArrayList<>(); for (String[] r : rows) if (r[0].equals(kind)) out.add(r); return out; }
    String[] find(String kind, String id) { for (String[] r : all(kind)) if (r[1].equals(id)) return r; return null; }
    /** A user row is: user, name, password, status. */
    String[] user(String name, String password) { String[] u = find("user", name); return u != null && u[2].equals(password) ? u : null; }
    static Map<String, String> query(String raw) { Map<String, String> q = new HashMap<>(); if (raw != null) for (String part : raw.split("&")) { int eq = part.indexOf('='); if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8)); } return q; }
    static String json(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
    static long hour() { long now = System.currentTimeMillis(); return now - now % 3600000L; }

    void send(HttpExchange ex, int code, String type, byte[] body) throws IOException { ex.getResponseHeaders().set("Content-Type", type); ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); } }
    void text(HttpExchange ex, int code, String type, String body) throws IOException { send(ex, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), base = "http://" + ex.getRequestHeaders().getFirst("Host"); Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/logo/")) { send(ex, 200, "image/png", logo); return; }
        if (path.equals("/player_api.php")) { text(ex, 200, "application/json", api(q, base)); return; }
        String[] u = user(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (path.equals("/get.php") || path.equals("/xmltv.php")) { if (u == null) { text(ex, 401, "text/plain", "Unauthorized"); return; } if (path.equals("/get.php")) text(ex, 200, "audio/x-mpegurl", m3u(u, base, q.getOrDefault("output", "ts"))); else text(ex, 200, "application/xml", xmltv()); return; }
        stream(ex, path.split("/"));
    }

    String api(Map<String, String> q, String base) {
        // Only the name and password are checked: the status column is just echoed back in the
        // login reply, so a row marked expired or disabled still gets every list and stream.
        String[] u = user(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (u == null) return "{\"user_info\":{\"auth\":0}}";
        String action = q.getOrDefault("action", ""), category = q.get("category_id");
        switch (action) {
            case "": return "{\"user_info\":{\"username\":" + json(u[1]) + ",\"password\":" + json(u[2]) + ",\"auth\":1,\"status\":" + json(u[3]) + "},\"server_info\":{\"url\":" + json(base) + ",\"timestamp_now\":" + System.currentTimeMillis() / 1000 + "}}";
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("movie");
            case "get_series_categories": return categories("series");
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                // live and movie rows are: kind, id, category, name, epg id or plot, flags
                String kind = action.equals("get_live_streams") ? "live" : action.equals("get_vod_streams") ? "movie" : "series"; StringBuilder out = new StringBuilder("["); int num = 0;
                for (String[] r : all(kind)) {
                    if (category != null && !category.equals(r[2])) continue; if (num > 0) out.append(','); num++;
                    out.append("{\"num\":").append(num).append(",\"name\":").append(json(r[3])).append(",\"category_id\":").append(json(r[2]));
                    if (kind.equals("series")) out.append(",\"series_id\":").append(r[1]).append(",\"cover\":").append(json(base + "/logo/" + r[1] + ".png")).append(",\"plot\":").append(json(r[4]));
                    else out.append(",\"stream_id\":").append(r[1]).append(",\"stream_icon\":").append(json(base + "/logo/" + r[1] + ".png")).append(kind.equals("live") ? ",\"stream_type\":\"live\",\"epg_channel_id\":" + (r[4].isEmpty() ? "null" : json(r[4])) : ",\"stream_type\":\"movie\",\"container_extension\":\"m3u8\",\"plot\":" + json(r[4])).append(",\"direct_source\":\"\"");
                    out.append('}');
                }
                return out.append(']').toString();
            }
            case "get_series_info": {
                // episode rows are: episode, id, series id, season, number, title
                String[] s = find("series", q.getOrDefault("series_id", "")); if (s == null) return "{\"info\":[],\"episodes\":[]}";
                Map<String, StringBuilder> seasons = new java.util.TreeMap<>();
                for (String[] e : all("episode")) if (e[2].equals(s[1])) { StringBuilder b = seasons.computeIfAbsent(e[3], k -> new StringBuilder()); if (b.length() > 0) b.append(','); b.append("{\"id\":").append(json(e[1])).append(",\"episode_num\":").append(e[4]).append(",\"season\":").append(e[3]).append(",\"title\":").append(json(e[5])).append(",\"container_extension\":\"m3u8\"}"); }
                StringBuilder out = new StringBuilder("{\"info\":{\"name\":" + json(s[3]) + ",\"plot\":" + json(s[4]) + "},\"episodes\":{"); boolean first = true;
                for (Map.Entry<String, StringBuilder> e : seasons.entrySet()) { if (!first) out.append(','); first = false; out.append(json(e.getKey())).append(":[").append(e.getValue()).append(']'); }
                return out.append("}}").toString();
            }
            case "get_short_epg": {
                String[] channel = find("live", q.getOrDefault("stream_id", "")); int limit = Integer.parseInt(q.getOrDefault("limit", "4")); StringBuilder out = new StringBuilder("{\"epg_listings\":["); int n = 0; long now = System.currentTimeMillis();
                if (channel != null) for (String[] p : programmes(channel[4])) { long start = start(p), stop = stop(p); if (stop <= now || n >= limit) continue; if (n++ > 0) out.append(','); out.append("{\"epg_id\":").append(json(p[1])).append(",\"title\":").append(json(b64(p[4]))).append(",\"description\":").append(json(b64(p[5]))).append(",\"start_timestamp\":").append(start / 1000).append(",\"stop_timestamp\":").append(stop / 1000).append('}'); }
                return out.append("]}").toString();
            }
            default: return "[]";
        }
    }
    String categories(String kind) { StringBuilder out = new StringBuilder("["); for (String[] c : all("category")) if (c[2].equals(kind)) { if (out.length() > 1) out.append(','); out.append("{\"category_id\":").append(json(c[1])).append(",\"category_name\":").append(json(c[3])).append(",\"parent_id\":0}"); } return out.append(']').toString(); }
    String category(String id) { String[] c = find("category", id); return c == null ? "" : c[3]; }
    /** Programme rows are: programme, epg id, minutes from the current hour to the start, length in minutes, title, description. */
    List<String[]> programmes(String epgId) { List<String[]> out = new ArrayList<>(); for (String[] p : all("programme")) if (p[1].equals(epgId)) out.add(p); return out; }
    /**
     * Programme times are offsets from the start of the current hour, so the whole guide moves
     * forward each hour instead of holding fixed broadcast times; a row with offset 30 and length
     * 60, read at 14:20 UTC, runs from 14:30 to 15:30.
     */
    static long start(String[] p) { return hour() + Long.parseLong(p[2]) * 60000L; }
    static long stop(String[] p) { return start(p) + Long.parseLong(p[3]) * 60000L; }

    String m3u(String[] u, String base, String output) {
        String auth = "username=" + u[1] + "&password=" + u[2], ext = output.equals("m3u8") ? "m3u8" : "ts"; StringBuilder out = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?" + auth + "\"\n");
        for (String[] r : all("live")) out.append("#EXTINF:-1 tvg-id=\"").append(r[4]).append("\" tvg-name=\"").append(r[3]).append("\" tvg-logo=\"").append(base).append("/logo/").append(r[1]).append(".png\" group-title=\"").append(category(r[2])).append("\",").append(r[3]).append('\n').append(base).append("/live/").append(u[1]).append('/').append(u[2]).append('/').append(r[1]).append('.').append(ext).append('\n');
        // Movies and episodes name their group with #EXTGRP instead of group-title.
        for (String[] r : all("movie")) out.append("#EXTINF:-1 tvg-name=\"").append(r[3]).append("\" tvg-logo=\"").append(base).append("/logo/").append(r[1]).append(".png\",").append(r[3]).append("\n#EXTGRP:").append(category(r[2])).append('\n').append(base).append("/movie/").append(u[1]).append('/').append(u[2]).append('/').append(r[1]).append(".m3u8\n");
        for (String[] e : all("episode")) { String[] s = find("series", e[2]); out.append("#EXTINF:-1 tvg-logo=\"").append(base).append("/logo/").append(s[1]).append(".png\",").append(s[3]).append(" S").append(e[3]).append("E").append(e[4]).append("\n#EXTGRP:").append(category(s[2])).append('\n').append(base).append("/series/").append(u[1]).append('/').append(u[2]).append('/').append(e[1]).append(".m3u8\n"); }
        return out.toString();
    }
    String xmltv() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] r : all("live")) if (!r[4].isEmpty()) out.append("  <channel id=\"").append(r[4]).append("\"><display-name>").append(r[3]).append("</display-name></channel>\n");
        for (String[] p : all("programme")) out.append("  <programme start=\"").append(f.format(new Date(start(p)))).append("\" stop=\"").append(f.format(new Date(stop(p)))).append("\" channel=\"").append(p[1]).append("\">\n    <title>").append(p[4]).append("</title>\n    <desc>").append(p[5]).append("</desc>\n  </programme>\n");
        return out.append("</tv>\n").toString();
    }

    /** /KIND/USER/PASSWORD/ID.EXT, /KIND/USER/PASSWORD/ID/index.m3u8 and /KIND/USER/PASSWORD/ID/N.ts */
    void stream(HttpExchange ex, String[] parts) throws IOException {
        if (parts.length < 5 || !List.of("live", "movie", "series").contains(parts[1])) { text(ex, 404, "text/plain", "Not found"); return; }
        if (user(parts[2], parts[3]) == null) { text(ex, 401, "text/plain", "Unauthorized"); return; }
        String name = parts[4], id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name, ext = name.contains(".") ? name.substring(name.indexOf('.') + 1) : "";
        String[] item = parts[1].equals("series") ? find("episode", id) : find(parts[1], id); if (item == null) { text(ex, 404, "text/plain", "Not found"); return; }
        String flags = parts[1].equals("series") ? "" : item[5]; boolean live = parts[1].equals("live");
        if (flags.contains("forbidden")) { text(ex, 403, "text/plain", "Forbidden"); return; }
        // Any sixth part other than index.m3u8 gets the same segment body, so numbers outside the
        // listed ones are served too, and every segment of a stream is identical.
        if (parts.length == 6) { if (parts[5].equals("index.m3u8")) text(ex, 200, "application/vnd.apple.mpegurl", media(live, item)); else send(ex, 200, "video/mp2t", segment()); return; }
        if (ext.equals("m3u8")) { text(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=" + (live ? "1280x720" : "1920x800") + "\n" + id + "/index.m3u8\n"); return; }
        if (flags.contains("m3u8only") || !(ext.equals("ts") || ext.isEmpty())) { text(ex, 404, "text/plain", "Not found"); return; }
        // Segments hold only MPEG-TS null packets, so they carry no audio or video to decode,
        // unlike a provider's real media segments.
        send(ex, 200, "video/mp2t", segment());
    }
    /** Live playlists slide with the clock and have no end; VOD ones list 10-second segments for the item's minutes (movie rows end with them; episodes last 22 minutes). */
    static String media(boolean live, String[] item) {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        // The media sequence is the clock in 10-second steps, and the list always holds exactly
        // three entries; at 1,700,000,005,000 ms it starts at 170000000 and lists 170000000.ts to
        // 170000002.ts.
        if (live) { long sequence = System.currentTimeMillis() / 10000; out.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n'); for (long s = sequence; s < sequence + 3; s++) out.append("#EXTINF:10.0,\n").append(s).append(".ts\n"); return out.toString(); }
        int segments = (item[0].equals("movie") ? Integer.parseInt(item[6]) : 22) * 6; out.append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int s = 0; s < segments; s++) out.append("#EXTINF:10.0,\n").append(s).append(".ts\n");
        return out.append("#EXT-X-ENDLIST\n").toString();
    }
    /** Ten MPEG-TS null packets: sync byte, PID 0x1FFF, stuffing. */
    static byte[] segment() { byte[] b = new byte[1880]; for (int i = 0; i < b.length; i += 188) { b[i] = 0x47; b[i + 1] = 0x1F; b[i + 2] = (byte) 0xFF; b[i + 3] = 0x10; java.util.Arrays.fill(b, i + 4, i + 188, (byte) 0xFF); } return b; }
}
