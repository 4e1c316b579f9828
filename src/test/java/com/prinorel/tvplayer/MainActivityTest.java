package com.prinorel.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** One test per job of the app, through MainActivity against the IPTV stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainActivityTest {
    static HttpServer server;
    static String base;

    @Before public void setUp() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        if (server == null) { server = iptv.IptvServer.start(0, Paths.get("stubs/iptv/iptv.tsv")); base = "http://127.0.0.1:" + server.getAddress().getPort(); }
        Start.open();
    }

    static void steps(String... steps) { for (String step : steps) Start.run(step); }
    static boolean shows(String text) { return Start.texts().contains(text); }
    static String screen() { return String.join(" | ", Start.texts()); }
    static void xtream(String name, String password) { if (!shows("Username")) steps(shows("Connect with Xtream Codes") ? "click Connect with Xtream Codes" : "click Add Xtream Codes"); steps("type 0 " + name, "type 1 " + base, "type 2 demo", "type 3 " + password, "click Connect and save", "click Continue"); }
    static void m3u(String name, String url) { if (!shows("M3U playlist URL")) steps(shows("Add M3U playlist") ? "click Add M3U playlist" : "click Add M3U"); steps("type 0 " + name, "type 1 " + url, "click Connect and save", "click Continue"); }
    static String playlist() { return base + "/get.php?username=demo&password=demo123&type=m3u_plus&output=m3u8"; }

    @Test public void startShowsOnboardingWithoutProfile() {
        assertTrue(screen(), shows("Connect with Xtream Codes") && shows("Add M3U playlist"));
        assertFalse(shows("Live TV"));
    }

    @Test public void xtreamProfileChecksAddressAndCredentialsThenLogsIn() {
        steps("click Connect with Xtream Codes", "type 1 ftp://example.com", "click Connect and save");
        assertEquals("Enter a valid HTTP or HTTPS URL.", ShadowToast.getTextOfLatestToast());
        steps("type 1 " + base, "type 2 demo", "click Connect and save");
        assertEquals("Credentials required.", ShadowToast.getTextOfLatestToast());
        steps("type 3 wrong", "click Connect and save", "click Continue");
        assertTrue(screen(), shows("Connection failed") && shows("Retry"));
        steps("click Back", "back");
        xtream("Lounge", "demo123");
        assertTrue(screen(), shows("Lounge") && shows("Xtream Codes  ·  Active profile") && shows("Live TV"));
        assertEquals(1, Start.activity().profiles.size());
    }

    @Test public void m3uProfileParsesPlaylistAndRefusesAnEmptyOne() {
        m3u("Nothing", base + "/logo/1.png");
        assertTrue(screen(), shows("Connection failed") && shows("Retry"));
        steps("click Back");
        m3u("Playlist", playlist());
        assertTrue(screen(), shows("M3U  ·  Active profile"));
        assertEquals(30, Start.activity().catalogs.get("live").size());
        assertEquals(base + "/xmltv.php?username=demo&password=demo123", Start.activity().playlistEpg);
    }

    @Test public void profilesSwitchAndDeleteWithTheirData() throws Exception {
        xtream("First", "demo123"); steps("click Profiles"); m3u("Second", playlist());
        String second = Start.activity().active.id; steps("click Live TV", "click ☆", "back");
        assertTrue(new Vault(Start.activity()).read("favorites_" + second, "").contains("City News"));
        steps("click Profiles", "click First");
        assertTrue(screen(), shows("First") && shows("0 saved"));
        steps("click Profiles", "click Second");
        assertTrue(screen(), shows("1 saved"));
        steps("click Profiles");
        List<View> all = Start.views(); View delete = null; for (View v : all) if (v instanceof android.widget.Button && "Delete".contentEquals(((android.widget.Button) v).getText())) delete = v;
        delete.performClick(); Start.settle(300);
        assertTrue(screen(), shows("Delete this profile?"));
        steps("click Delete");
        assertEquals(1, Start.activity().profiles.size());
        assertEquals("First", Start.activity().active.name);
        assertEquals("none", new Vault(Start.activity()).read("favorites_" + second, "none"));
    }

    @Test public void languageIsSavedAndRefreshEmptiesCaches() {
        xtream("Home", "demo123"); steps("click Live TV", "back");
        assertTrue(Start.activity().catalogs.containsKey("live"));
        steps("click Refresh playlists");
        assertTrue(Start.activity().catalogs.isEmpty());
        steps("click Français");
        assertTrue(screen(), shows("Actualiser les listes"));
        steps("restart");
        assertTrue(screen(), shows("En direct") && shows("English"));
    }

    @Test public void listsSearchFilterPageAndLoadLogos() {
        xtream("Home", "demo123"); steps("click Live TV");
        assertTrue(screen(), shows("30 results") && shows("1 / 2"));
        steps("click Next");
        assertTrue(screen(), shows("2 / 2") && shows("Orbit Sports") && !shows("City News"));
        steps("click All categories", "click Kids");
        assertTrue(screen(), shows("8 results") && !shows("1 / 2"));
        steps("type 0 cedar");
        assertTrue(screen(), shows("1 results") && shows("Cedar Kids"));
        boolean logo = false; for (View v : Start.views()) if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() != null) logo = true;
        assertTrue(logo);
    }

    @Test public void favoritesFromListItemPageAndPlayer() {
        xtream("Home", "demo123"); steps("click Live TV", "click ☆", "click World Report", "click ☆ Favorite", "back", "back", "click Movies", "click Night Runner", "click Add to favorites");
        assertTrue(screen(), shows("Remove from favorites"));
        steps("back", "back", "click Favorites");
        assertTrue(screen(), shows("3 results") && shows("City News") && shows("World Report") && shows("Night Runner"));
    }

    @Test public void itemPagePlaysResumesAndOpensEpisodes() {
        xtream("Home", "demo123"); steps("click Movies", "click Night Runner", "click Play");
        assertTrue(screen(), shows("00:00:00 / 00:20:00"));
        steps("key MEDIA_FAST_FORWARD", "click Pause", "back");
        assertTrue(screen(), shows("Resume playback"));
        steps("click Resume playback");
        assertTrue(screen(), screen().contains("00:00:3"));
        steps("back", "back", "back", "click Series", "click Office Hours");
        assertTrue(screen(), shows("Pilot") && shows("The Printer") && shows("New Desk"));
        steps("click New Desk", "click Play");
        assertTrue(screen(), shows("00:00:00 / 00:22:00"));
    }

    @Test public void guideFromXtreamAndFromXmltv() {
        xtream("Home", "demo123"); steps("click Live TV", "click City News", "click TV guide");
        assertTrue(screen(), shows("Morning News") && shows("Headlines, traffic and weather."));
        steps("back", "back", "back", "click Switch profile"); m3u("Playlist", playlist());
        steps("click Live TV", "click City News", "click TV guide");
        assertTrue(screen(), shows("Morning News") && shows("Evening Report"));
        assertFalse(screen(), shows("Early Edition") || shows("Far Future"));
    }

    @Test public void playerFallsBackPausesSeeksChangesChannelAndGoesBack() {
        xtream("Home", "demo123"); steps("click Live TV", "click World Report");
        assertTrue(screen(), shows("● LIVE · HLS"));
        assertEquals(1, Start.activity().choiceIndex);
        steps("click Format: Auto", "click MPEG-TS");
        assertTrue(screen(), shows("Playback failed: HTTP 404 · MPEG-TS") && shows("Retry"));
        steps("key CHANNEL_UP");
        assertTrue(screen(), shows("Arena Sports") && shows("● LIVE · MPEG-TS"));
        steps("key CHANNEL_UP", "wait 2");
        assertTrue(screen(), shows("Locked Sports") && shows("Playback failed: HTTP 403 · MPEG-TS without extension") && shows("Retry"));
        steps("back", "back", "click Movies", "click Night Runner", "click Play", "key MEDIA_PLAY_PAUSE");
        assertFalse(Start.activity().player.isPlaying());
        long paused = Start.activity().player.getCurrentPosition(); steps("key MEDIA_FAST_FORWARD", "key MEDIA_FAST_FORWARD", "key MEDIA_REWIND");
        assertEquals(paused + 45000, Start.activity().player.getCurrentPosition());
        steps("key MEDIA_PLAY");
        assertTrue(Start.activity().player.isPlaying());
        steps("back");
        assertTrue(screen(), shows("Resume playback"));
        assertEquals(null, Start.activity().player);
    }

    @Test public void streamChoicesTryTsThenHlsThenBareTsThenDirect() {
        xtream("Home", "demo123");
        Catalog.Item item = new Catalog.Item(); item.streamId = "7"; item.direct = "https://cdn.example/7.mp4";
        List<MainActivity.StreamChoice> choices = Start.activity().streamChoices(item);
        String prefix = base + "/live/demo/demo123/7";
        assertEquals(List.of(prefix + ".ts", prefix + ".m3u8", prefix, "https://cdn.example/7.mp4"), choices.stream().map(c -> c.url).collect(java.util.stream.Collectors.toList()));
        item.url = "http://host/stream"; item.streamId = ""; choices = Start.activity().streamChoices(item);
        assertEquals(2, choices.size()); assertEquals(null, choices.get(0).mime); assertEquals("application/x-mpegURL", choices.get(1).mime);
    }

    @Test public void vaultKeepsProfileLanguageFavoritesAndLastChannelEncrypted() {
        xtream("Home", "demo123"); steps("click Live TV", "click ☆", "click City News", "back", "back", "click Français", "restart");
        assertTrue(screen(), shows("Home") && shows("Dernière chaîne") && shows("City News") && shows("1 enregistrés"));
        String stored = Start.activity().getSharedPreferences("vault", Context.MODE_PRIVATE).getAll().toString();
        assertTrue(stored, stored.contains("fr") && !stored.contains("demo123") && !stored.contains("City News"));
    }
}
