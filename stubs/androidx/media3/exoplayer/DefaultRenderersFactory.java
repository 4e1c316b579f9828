/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * There are no decoders, so the fallback choice is ignored.
 */
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}
    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }
}
