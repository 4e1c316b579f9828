/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * It decodes nothing, so the extractor settings are only kept.
 */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    int tsFlags, tsTimestampSearchBytes;
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { tsFlags = flags; return this; }
    public DefaultExtractorsFactory setTsExtractorTimestampSearchBytes(int bytes) { tsTimestampSearchBytes = bytes; return this; }
}
