/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * The playback states and the listener that ExoPlayer reports to.
 */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
