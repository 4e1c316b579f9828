/*
 * Loads live channels, movies, series episodes and programme guides from two kinds of source: a
 * player_api.php server reached with a profile's server, user and password, or an M3U playlist
 * URL. Every network read goes through open, which checks the address, follows redirects, unwraps
 * gzip and caps the decoded size. fetch buffers that stream into a UTF-8 string for the JSON
 * endpoints. Profile and Item round-trip through JSONObject for storage. guide uses the server's
 * short EPG for xtream profiles that have no external guide, and otherwise streams an XMLTV file,
 * keeping the programmes for the item's epgId.
 */
package com.prinorel.tvplayer;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class Catalog {
    /**
     * These strings are the values stored in Item.type and the prefix of Item.key.
     */
    static final String LIVE = "live", MOVIES = "movies", SERIES = "series";

    static final class Profile {
        /**
         * A new profile gets a random UUID id, so two new profiles never share an id.
         */
        String id = UUID.randomUUID().toString(), name = "", mode = "xtream", server = "", user = "", password = "", playlist = "", epg = "";
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("name", name).put("mode", mode).put("server", server).put("user", user).put("password", password).put("playlist", playlist).put("epg", epg); }
        /**
         * optString yields an empty string for a missing key, so absent fields become empty. The
         * id and mode keep their defaults when missing.
         */
        static Profile from(JSONObject o) { Profile p = new Profile(); p.id = o.optString("id", p.id); p.name = o.optString("name"); p.mode = o.optString("mode", "xtream"); p.server = o.optString("server"); p.user = o.optString("user"); p.password = o.optString("password"); p.playlist = o.optString("playlist"); p.epg = o.optString("epg"); return p; }
    }

    static final class Item {
        String id = "", title = "", group = "", type = LIVE, url = "", epgId = "", streamId = "", detail = "", logo = "", direct = "";
        /**
         * Prefixing the type keeps equal ids from different lists apart, for example "live:12" and
         * "movies:12".
         */
        String key() { return type + ":" + id; }
        JSONObject json() throws JSONException { return new JSONObject().put("id", id).put("title", title).put("group", group).put("type", type).put("url", url).put("epgId", epgId).put("streamId", streamId).put("detail", detail).put("logo", logo).put("direct", direct); }
        static Item from(JSONObject o) { Item i = new Item(); i.id = o.optString("id"); i.title = o.optString("title"); i.group = o.optString("group"); i.type = o.optString("type", LIVE); i.url = o.optString("url"); i.epgId = o.optString("epgId"); i.streamId = o.optString("streamId"); i.detail = o.optString("detail"); i.logo = o.optString("logo"); i.direct = o.optString("direct"); return i; }
    }

    /**
     * start and end are epoch milliseconds, and they are 0 when parseTime could not read the
     * source time.
     */
    static final class Program { String title = "", desc = ""; long start, end; }
    /**
     * epg is the guide URL taken from the playlist header, or empty.
     */
    static final class Result { List<Item> items = new ArrayList<>(); String epg = ""; }

    /**
     * Only http or https with a non-empty host passes. A null, relative or malformed address lands
     * in the catch and returns false.
     */
    static boolean validUrl(String raw) { try { URL u = new URL(raw); return ("http".equalsIgnoreCase(u.getProtocol()) || "https".equalsIgnoreCase(u.getProtocol())) && !u.getHost().isEmpty(); } catch (Exception e) { return false; } }
    static String cleanServer(String s) { if (s.endsWith("/player_api.php")) s = s.substring(0, s.length() - 15); while (s.endsWith("/")) s = s.substring(0, s.length() - 1); return s; }
    private static String enc(String s) { return Uri.encode(s); }
    /**
     * An empty action gives the bare login call used by validate. Callers may append extra
     * parameters after the action, as episodes and guide do.
     */
    static String api(Profile p, String action) { return cleanServer(p.server) + "/player_api.php?username=" + enc(p.user) + "&password=" + enc(p.password) + (action.isEmpty() ? "" : "&action=" + action); }
    /**
     * Builds server/kind/user/password/id.ext. The extension is reduced to letters and digits, so
     * "m.k/v" becomes "mkv".
     */
    static String media(Profile p, String kind, String id, String ext) { return cleanServer(p.server) + "/" + kind + "/" + enc(p.user) + "/" + enc(p.password) + "/" + enc(id) + "." + ext.replaceAll("[^a-zA-Z0-9]", ""); }

    private static InputStream open(String u) throws Exception {
        if (!validUrl(u)) throw new IOException("Invalid address");
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(25000); c.setInstanceFollowRedirects(true); c.setRequestProperty("User-Agent", "ConradTVPlayer/1.0"); c.setRequestProperty("Accept-Encoding", "gzip");
        // On a non-2xx status the connection is released here, because the caller never receives a
        // stream to close.
        int code = c.getResponseCode(); if (code < 200 || code >= 300) { c.disconnect(); throw new IOException("HTTP " + code); }
        // The stream is gunzipped when the server declares gzip or when the address itself ends in
        // ".gz".
        // A stream that cannot be opened or gunzipped releases the connection here too.
        InputStream in; try { in = c.getInputStream(); if ("gzip".equalsIgnoreCase(c.getContentEncoding()) || u.toLowerCase(Locale.ROOT).endsWith(".gz")) in = new GZIPInputStream(in); } catch (IOException e) { c.disconnect(); throw e; }
        // Caps the decoded stream size and disconnects on close
        return new FilterInputStream(in) {
            long count = 0;
            // Counts bytes after decompression against a 90 MiB limit. The -1 returned at end of
            // stream is ignored by the n > 0 test.
            void check(int n) throws IOException { if (n > 0 && (count += n) > 90L * 1024 * 1024) throw new IOException("File too large"); }
            @Override public int read() throws IOException { int v = super.read(); if (v >= 0) check(1); return v; }
            @Override public int read(byte[] b, int off, int len) throws IOException { int n = super.read(b, off, len); check(n); return n; }
            // disconnect sits in finally, so the connection is released even when closing the
            // wrapped stream throws.
            @Override public void close() throws IOException { try { super.close(); } finally { c.disconnect(); } }
        };
    }

    /**
     * The 50 MiB check runs before each write, so it is tighter than open's limit. A leading
     * byte-order mark is removed so JSON parsing starts at the first real character.
     */
    private static String fetch(String u) throws Exception { try (InputStream in = open(u); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[16384]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 50 * 1024 * 1024) throw new IOException("File too large"); out.write(b, 0, n); } return new String(out.toByteArray(), StandardCharsets.UTF_8).replaceFirst("^\ufeff", ""); } }
    /**
     * auth must be exactly "1". A missing status is accepted, but any status other than "active"
     * (compared without regard to case) is rejected.
     */
    static void validate(Profile p) throws Exception { if (!validUrl(p.server)) throw new IOException("Invalid address"); JSONObject user = new JSONObject(fetch(api(p, ""))).optJSONObject("user_info"); if (user == null || !"1".equals(user.optString("auth"))) throw new IOException("Authentication rejected"); String status = user.optString("status", ""); if (!status.isEmpty() && !"active".equalsIgnoreCase(status)) throw new IOException("Account inactive"); }
    /**
     * Any failure is swallowed and the partial or empty map is returned, so a listing still loads,
     * only with empty group names.
     */
    private static Map<String, String> categories(Profile p, String action) throws Exception { Map<String, String> out = new HashMap<>(); try { JSONArray a = new JSONArray(fetch(api(p, action))); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.put(o.optString("category_id"), o.optString("category_name")); } } catch (Exception ignored) {} return out; }

    static List<Item> xtream(Profile p, String type) throws Exception {
        // Maps the type to the API's naming: movies becomes "vod", and any type other than live or
        // movies is treated as series.
        String cat = LIVE.equals(type) ? "live" : MOVIES.equals(type) ? "vod" : "series";
        Map<String, String> categories = categories(p, "get_" + cat + "_categories");
        String action = SERIES.equals(type) ? "get_series" : "get_" + cat + "_streams";
        JSONArray a = new JSONArray(fetch(api(p, action))); List<Item> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i); if (o == null) continue;
            // Entries without a name or id are skipped, so every returned item has a title and a
            // streamId.
            Item item = new Item(); item.type = type; item.title = o.optString("name"); if (item.title.isEmpty()) continue;
            item.streamId = o.optString(SERIES.equals(type) ? "series_id" : "stream_id"); if (item.streamId.isEmpty()) continue;
            item.id = item.streamId; item.group = categories.get(o.optString("category_id")); if (item.group == null) item.group = "";
            // Some servers send the literal text "null" here; it is normalised to empty.
            item.epgId = o.optString("epg_channel_id"); if ("null".equals(item.epgId)) item.epgId = "";
            // Series items get no url here. Their playable entries come later from episodes.
            if (LIVE.equals(type)) item.url = media(p, "live", item.streamId, "m3u8");
            if (MOVIES.equals(type)) item.url = media(p, "movie", item.streamId, o.optString("container_extension", "mp4"));
            item.detail = o.optString("plot", ""); item.logo = o.optString(SERIES.equals(type) ? "cover" : "stream_icon", "");
            // logo and direct are kept only when they are valid http or https addresses.
            if (!validUrl(item.logo)) item.logo = ""; item.direct = o.optString("direct_source", ""); if (!validUrl(item.direct)) item.direct = "";
            out.add(item);
        }
        return out;
    }

    /**
     * The episodes field is handled either as an object keyed by season or as a flat array. Season
     * keys sort numerically when both keys parse, so "2" comes before "10". Otherwise they fall
     * back to string order.
     */
    static List<Item> episodes(Profile p, Item series) throws Exception { JSONObject info = new JSONObject(fetch(api(p, "get_series_info&series_id=" + enc(series.streamId)))); Object raw = info.opt("episodes"); List<Item> out = new ArrayList<>(); if (raw instanceof JSONObject) { JSONObject all = (JSONObject) raw; List<String> seasons = new ArrayList<>(); Iterator<String> keys = all.keys(); while (keys.hasNext()) seasons.add(keys.next()); Collections.sort(seasons, (a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception e) { return a.compareTo(b); } }); for (String season : seasons) { appendEpisodes(p, series, all.optJSONArray(season), season, out); } } else if (raw instanceof JSONArray) appendEpisodes(p, series, (JSONArray) raw, "", out); return out; }
    /**
     * Episodes are typed MOVIES, so each one plays as a single file. The "episode-" prefix keeps
     * their keys apart from real movies with the same id. A missing title becomes the series title
     * plus the episode number.
     */
    private static void appendEpisodes(Profile p, Item series, JSONArray a, String season, List<Item> out) { if (a == null) return; for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null) continue; Item e = new Item(); e.type = MOVIES; e.streamId = o.optString("id"); if (e.streamId.isEmpty()) continue; e.id = "episode-" + e.streamId; e.title = o.optString("title", series.title + " " + o.optString("episode_num")); e.group = season; e.detail = series.title; e.logo = series.logo; e.url = media(p, "series", e.streamId, o.optString("container_extension", "mp4")); out.add(e); } }

    /**
     * Matches name="value" only at the start or after whitespace, ignoring case. tvg-id therefore
     * does not match inside xtvg-id, and an absent attribute gives an empty string.
     */
    private static String attr(String meta, String name) { Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(meta); return m.find() ? m.group(1) : ""; }
    // Index of the first comma outside double quotes, or -1
    private static int separator(String line) { boolean quote = false; for (int i = 0; i < line.length(); i++) { char c = line.charAt(i); if (c == '"') quote = !quote; else if (c == ',' && !quote) return i; } return -1; }
    /**
     * Works line by line: #EXTINF starts a pending item, #EXTGRP overrides its group, and other #
     * lines are skipped. The next URL line completes the item; a URL line with nothing pending is
     * ignored. Each URL is resolved against base, so relative entries work, and an entry is
     * dropped if it fails to resolve. The type comes from the path or the group name, defaulting
     * to live. The id is a name-based UUID of "title|url", so it stays the same across reloads. An
     * untitled entry becomes "Stream N", where N is the list size plus one.
     */
    static Result parseM3u(Reader reader, String base) throws Exception { Result result = new Result(); BufferedReader r = new BufferedReader(reader); String line; Item pending = null; while ((line = r.readLine()) != null) { line = line.trim().replaceFirst("^\ufeff", ""); if (line.isEmpty()) continue; if (line.startsWith("#EXTM3U")) { result.epg = attr(line, "url-tvg"); if (result.epg.isEmpty()) result.epg = attr(line, "x-tvg-url"); if (result.epg.contains(",")) result.epg = result.epg.split(",")[0].trim(); continue; } if (line.startsWith("#EXTINF:")) { pending = new Item(); int comma = separator(line); String attrs = comma < 0 ? line : line.substring(0, comma); pending.title = comma < 0 ? attr(attrs, "tvg-name") : line.substring(comma + 1).trim(); if (pending.title.isEmpty()) pending.title = attr(attrs, "tvg-name"); pending.group = attr(attrs, "group-title"); pending.epgId = attr(attrs, "tvg-id"); pending.logo = attr(attrs, "tvg-logo"); if (!validUrl(pending.logo)) pending.logo = ""; continue; } if (line.startsWith("#EXTGRP:")) { if (pending != null) pending.group = line.substring(8).trim(); continue; } if (line.startsWith("#") || pending == null) continue; try { pending.url = new URL(new URL(base), line).toString(); } catch (Exception e) { pending = null; continue; } if (!validUrl(pending.url)) { pending = null; continue; } String group = pending.group.toLowerCase(Locale.ROOT), path = new URL(pending.url).getPath().toLowerCase(Locale.ROOT); if (path.contains("/series/") || group.matches(".*(series|séries|tv shows).*")) pending.type = SERIES; else if (path.contains("/movie/") || path.matches(".*\\.(mp4|mkv|avi|webm|mov)$") || group.matches(".*(movie|film|vod|cinéma|cinema).*")) pending.type = MOVIES; pending.id = UUID.nameUUIDFromBytes((pending.title + "|" + pending.url).getBytes(StandardCharsets.UTF_8)).toString(); if (pending.title.isEmpty()) pending.title = "Stream " + (result.items.size() + 1); result.items.add(pending); pending = null; } return result; }
    /**
     * The playlist address doubles as the base for relative entries. Closing the reader closes the
     * capped stream, which disconnects.
     */
    static Result playlist(Profile p) throws Exception { try (InputStream in = open(p.playlist); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) { return parseM3u(reader, p.playlist); } }
    /**
     * Text that is not valid Base64 is returned unchanged.
     */
    private static String decode(String s) { try { return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (Exception e) { return s; } }
    /**
     * Reads the XMLTV form of 14 digits, a space and an offset. With at least 20 characters the
     * given offset is applied; otherwise UTC is assumed. Anything shorter or unparsable returns 0.
     */
    private static long parseTime(String v) { try { SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US); sdf.setTimeZone(TimeZone.getTimeZone("UTC")); return v.length() >= 20 ? sdf.parse(v.substring(0, 20)).getTime() : sdf.parse(v.substring(0, 14) + " +0000").getTime(); } catch (Exception e) { return 0; } }

    /**
     * The xtream branch asks for up to 15 listings, decodes their Base64 text and turns seconds
     * into milliseconds, and it returns them in server order. The XMLTV branch needs both an
     * external guide and an epgId. It keeps programmes that end after now and start within 48
     * hours (172800000 ms). The recorded depth ensures only the matching programme end tag
     * completes an item. Collection stops at 100 programmes, and the result is sorted by start.
     */
    static List<Program> guide(Profile p, Item item, String externalEpg) throws Exception { List<Program> out = new ArrayList<>(); if ("xtream".equals(p.mode) && externalEpg.isEmpty()) { JSONArray listings = new JSONObject(fetch(api(p, "get_short_epg&stream_id=" + enc(item.streamId) + "&limit=15"))).optJSONArray("epg_listings"); if (listings != null) for (int i = 0; i < listings.length(); i++) { JSONObject o = listings.optJSONObject(i); if (o == null) continue; Program pr = new Program(); pr.title = decode(o.optString("title")); pr.desc = decode(o.optString("description")); pr.start = o.optLong("start_timestamp") * 1000; pr.end = o.optLong("stop_timestamp") * 1000; out.add(pr); } return out; } if (externalEpg.isEmpty() || item.epgId.isEmpty()) return out; long now = System.currentTimeMillis(); try (InputStream in = open(externalEpg)) { XmlPullParser parser = Xml.newPullParser(); parser.setInput(in, null); int type = parser.getEventType(); Program current = null; int depth = -1; while (type != XmlPullParser.END_DOCUMENT) { if (type == XmlPullParser.START_TAG) { if ("programme".equals(parser.getName()) && item.epgId.equals(parser.getAttributeValue(null, "channel"))) { long start = parseTime(parser.getAttributeValue(null, "start")), end = parseTime(parser.getAttributeValue(null, "stop")); if (end > now && start < now + 172800000L) { current = new Program(); current.start = start; current.end = end; depth = parser.getDepth(); } } else if (current != null && "title".equals(parser.getName())) current.title = parser.nextText(); else if (current != null && "desc".equals(parser.getName())) current.desc = parser.nextText(); } else if (type == XmlPullParser.END_TAG && current != null && parser.getDepth() == depth && "programme".equals(parser.getName())) { out.add(current); if (out.size() >= 100) break; current = null; } type = parser.next(); } } Collections.sort(out, (a, b) -> Long.compare(a.start, b.start)); return out; }
}
