/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * The size the player reports; UNKNOWN is 0 by 0.
 */
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    public final int width, height;
    public final float pixelWidthHeightRatio = 1f;
    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
