/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * It decodes nothing. prepare() opens the item's address over HTTP on its own thread with the
 * factory's user agent and timeouts. A 2xx answer makes the player READY (and playing when asked
 * to play); another status reports an InvalidResponseCodeException, and an I/O failure a
 * PlaybackException. An HLS playlist gives the video size from RESOLUTION and, with ENDLIST, a
 * seekable duration that is the sum of its EXTINF lines; its first segment must answer 2xx too.
 * Any other stream has an unknown duration. The position follows the clock while playing, and a
 * known duration ends playback when reached. Listeners are called on the thread that built it.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayer {
    /** What getDuration returns while the duration is unknown, as C.TIME_UNSET does. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final class Builder {
        DefaultMediaSourceFactory factory;
        public Builder(Context context, DefaultRenderersFactory renderers) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { this.factory = factory; return this; }
        public ExoPlayer build() { return new ExoPlayer(factory == null ? new DefaultHttpDataSource.Factory() : factory.dataSource.http); }
    }

    final DefaultHttpDataSource.Factory http;
    final Handler handler = new Handler(Looper.myLooper());
    final List<Player.Listener> listeners = new ArrayList<>();
    MediaItem item; int state = Player.STATE_IDLE; boolean playWhenReady, seekable, released;
    long duration = TIME_UNSET, position, since;
    final Runnable end = () -> { position = duration; setState(Player.STATE_ENDED); };

    ExoPlayer(DefaultHttpDataSource.Factory http) { this.http = http; }

    public void setVideoSurfaceView(SurfaceView view) {}
    public void clearVideoSurfaceView(SurfaceView view) {}
    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setMediaItem(MediaItem item) { this.item = item; }
    public int getPlaybackState() { return state; }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public boolean isPlaying() { return playWhenReady && state == Player.STATE_READY; }
    public long getDuration() { return duration; }
    public boolean isCurrentMediaItemSeekable() { return seekable; }
    public long getCurrentPosition() { long now = position + (isPlaying() ? SystemClock.uptimeMillis() - since : 0); return duration > 0 ? Math.min(now, duration) : now; }
    public void play() { setPlaying(true); }
    public void pause() { setPlaying(false); }
    public void seekTo(long ms) { position = duration > 0 ? Math.max(0, Math.min(ms, duration)) : Math.max(0, ms); since = SystemClock.uptimeMillis(); if (state == Player.STATE_ENDED) state = Player.STATE_READY; schedule(); }
    public void release() { released = true; handler.removeCallbacksAndMessages(null); listeners.clear(); }

    public void prepare() {
        if (item == null || released) return; setState(Player.STATE_BUFFERING); final MediaItem target = item;
        new Thread(() -> {
            try { VideoSize size = open(target); handler.post(() -> ready(target, size)); }
            catch (HttpDataSource.InvalidResponseCodeException e) { fail(target, new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)); }
            catch (Exception e) { fail(target, new PlaybackException("Source error", e, e instanceof IOException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED : PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)); }
        }, "ExoPlayer stand-in").start();
    }

    void fail(MediaItem target, PlaybackException error) { handler.post(() -> { if (released || target != item) return; boolean was = isPlaying(); state = Player.STATE_IDLE; if (was) for (Player.Listener l : new ArrayList<>(listeners)) l.onIsPlayingChanged(false); for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(error); }); }
    void ready(MediaItem target, VideoSize size) {
        if (released || target != item) return;
        if (size.width > 0) for (Player.Listener l : new ArrayList<>(listeners)) l.onVideoSizeChanged(size);
        since = SystemClock.uptimeMillis(); setState(Player.STATE_READY); schedule();
    }
    void setState(int value) { boolean was = isPlaying(); if (was) position = getCurrentPosition(); state = value; for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(value); if (was != isPlaying()) for (Player.Listener l : new ArrayList<>(listeners)) l.onIsPlayingChanged(!was); }
    void setPlaying(boolean value) { if (value == playWhenReady) return; position = getCurrentPosition(); playWhenReady = value; since = SystemClock.uptimeMillis(); if (state == Player.STATE_READY) for (Player.Listener l : new ArrayList<>(listeners)) l.onIsPlayingChanged(value); schedule(); }
    void schedule() { handler.removeCallbacks(end); if (isPlaying() && duration > 0) handler.postDelayed(end, Math.max(0, duration - position)); }

    /** Reads the answer on the loading thread; a playlist sets duration and seekability. */
    VideoSize open(MediaItem target) throws Exception {
        HttpURLConnection c = connect(target.uri); String type = String.valueOf(c.getContentType()).toLowerCase();
        byte[] head = read(c, 65536); c.disconnect(); String text = new String(head, StandardCharsets.UTF_8);
        boolean hls = text.startsWith("#EXTM3U") || type.contains("mpegurl") || "application/x-mpegURL".equals(target.mimeType);
        if (!hls) return VideoSize.UNKNOWN;
        if (!text.startsWith("#EXTM3U")) throw new IOException("Not a playlist");
        URL base = new URL(target.uri); VideoSize size = VideoSize.UNKNOWN;
        Matcher resolution = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)").matcher(text); if (resolution.find()) size = new VideoSize(Integer.parseInt(resolution.group(1)), Integer.parseInt(resolution.group(2)));
        // A master playlist leads to its first variant, which holds the segments.
        if (text.contains("#EXT-X-STREAM-INF")) { base = new URL(base, firstUri(text)); HttpURLConnection v = connect(base.toString()); text = new String(read(v, 1 << 20), StandardCharsets.UTF_8); v.disconnect(); }
        double seconds = 0; Matcher extinf = Pattern.compile("#EXTINF:([0-9.]+)").matcher(text); while (extinf.find()) seconds += Double.parseDouble(extinf.group(1));
        String segment = firstUri(text); if (segment == null) throw new IOException("Empty playlist"); HttpURLConnection s = connect(new URL(base, segment).toString()); s.disconnect();
        if (text.contains("#EXT-X-ENDLIST")) { duration = Math.round(seconds * 1000); seekable = true; }
        return size;
    }
    static String firstUri(String playlist) { for (String line : playlist.split("\n")) { line = line.trim(); if (!line.isEmpty() && !line.startsWith("#")) return line; } return null; }
    HttpURLConnection connect(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection(); c.setConnectTimeout(http.connectTimeoutMs); c.setReadTimeout(http.readTimeoutMs); c.setInstanceFollowRedirects(true); c.setRequestProperty("User-Agent", http.userAgent);
        int code = c.getResponseCode(); if (code < 200 || code >= 300) { c.disconnect(); throw new HttpDataSource.InvalidResponseCodeException(code); } return c;
    }
    static byte[] read(HttpURLConnection c, int limit) throws IOException { try (InputStream in = c.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n; while (out.size() < limit && (n = in.read(b)) != -1) out.write(b, 0, n); return out.toByteArray(); } }
}
