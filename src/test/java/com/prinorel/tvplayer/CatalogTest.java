package com.prinorel.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths of Catalog, against the IPTV stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    static HttpServer server;
    static String base;

    @BeforeClass public static void startServer() throws Exception {
        server = iptv.IptvServer.start(0, Paths.get("stubs/iptv/iptv.tsv"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Catalog.Profile profile(String server, String user, String password) { Catalog.Profile p = new Catalog.Profile(); p.server = server; p.user = user; p.password = password; return p; }

    static String refusal(Catalog.Profile p) { try { Catalog.validate(p); return "accepted"; } catch (Exception e) { return e.getMessage(); } }

    @Test public void addressesMustBeHttpWithAHostAndLoseTheApiPath() {
        assertTrue(Catalog.validUrl("HTTPS://example.com/list.m3u"));
        for (String bad : new String[] {"", "example.com", "ftp://example.com", "http://"}) assertFalse(bad, Catalog.validUrl(bad));
        assertEquals("http://h:8080", Catalog.cleanServer("http://h:8080/player_api.php"));
        assertEquals("http://h", Catalog.cleanServer("http://h//"));
    }

    @Test public void loginRefusesBadAddressWrongPasswordInactiveAccountAndHttpErrors() {
        assertEquals("accepted", refusal(profile(base + "/", "demo", "demo123")));
        assertEquals("Invalid address", refusal(profile("example.com", "demo", "demo123")));
        assertEquals("Authentication rejected", refusal(profile(base, "demo", "wrong")));
        assertEquals("Account inactive", refusal(profile(base, "lapsed", "lapsed123")));
        assertEquals("HTTP 404", refusal(profile(base + "/panel", "demo", "demo123")));
    }

    @Test public void xtreamListsCarryCategoryNamesAndPlayableAddresses() throws Exception {
        Catalog.Profile p = profile(base, "demo", "demo123");
        Catalog.Item news = Catalog.xtream(p, Catalog.LIVE).get(0);
        assertEquals("City News|News|citynews.us|" + base + "/live/demo/demo123/101.m3u8", news.title + "|" + news.group + "|" + news.epgId + "|" + news.url);
        Catalog.Item movie = Catalog.xtream(p, Catalog.MOVIES).get(0);
        assertEquals("Night Runner|Action|" + base + "/movie/demo/demo123/201.m3u8", movie.title + "|" + movie.group + "|" + movie.url);
        Catalog.Item series = Catalog.xtream(p, Catalog.SERIES).get(0);
        assertEquals("Office Hours|Comedy|", series.title + "|" + series.group + "|" + series.url);
        List<String> episodes = new ArrayList<>();
        for (Catalog.Item e : Catalog.episodes(p, series)) episodes.add(e.group + " " + e.title);
        assertEquals(List.of("1 Pilot", "1 The Printer", "2 New Desk"), episodes);
    }

    @Test public void m3uTakesExtgrpFirstGuideRelativeAddressesAndTypes() throws Exception {
        String m3u = "#EXTM3U url-tvg=\"http://guide.example/a.xml, http://guide.example/b.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"one.us\" tvg-logo=\"logo.png\" group-title=\"News\",One, the first\n#EXTGRP:Local\nlive/1.ts\n"
                + "#EXTINF:-1 group-title=\"Films\",\nhttp://cdn.example/x/2.mkv\n"
                + "#EXTINF:-1 tvg-name=\"Three\" group-title=\"TV Shows\",\nhttp://cdn.example/3.ts\n"
                + "#EXTINF:-1,Broken\nftp://cdn.example/4.ts\n";
        Catalog.Result r = Catalog.parseM3u(new StringReader(m3u), "http://lists.example/dir/list.m3u");
        assertEquals("http://guide.example/a.xml", r.epg);
        assertEquals(3, r.items.size());
        Catalog.Item one = r.items.get(0), two = r.items.get(1), three = r.items.get(2);
        assertEquals("One, the first|Local|one.us||http://lists.example/dir/live/1.ts|live", one.title + "|" + one.group + "|" + one.epgId + "|" + one.logo + "|" + one.url + "|" + one.type);
        assertEquals("Stream 2|movies", two.title + "|" + two.type);
        assertEquals("Three|series", three.title + "|" + three.type);
    }

    @Test public void guideDecodesXtreamTitlesAndKeepsXmltvWithinTheWindow() throws Exception {
        Catalog.Profile p = profile(base, "demo", "demo123");
        Catalog.Item news = Catalog.xtream(p, Catalog.LIVE).get(0);
        List<String> xtream = new ArrayList<>(), xmltv = new ArrayList<>();
        for (Catalog.Program pr : Catalog.guide(p, news, "")) xtream.add(pr.title);
        assertTrue(xtream.toString(), xtream.contains("Morning News"));
        p.mode = "m3u";
        assertTrue(Catalog.guide(p, news, "").isEmpty());
        for (Catalog.Program pr : Catalog.guide(p, news, base + "/xmltv.php?username=demo&password=demo123")) xmltv.add(pr.title);
        assertEquals(List.of("Morning News", "City Talk", "Evening Report"), xmltv);
        try { Catalog.guide(p, news, base + "/xmltv.php?username=demo&password=wrong"); fail(); } catch (java.io.IOException e) { assertEquals("HTTP 401", e.getMessage()); }
    }
}
