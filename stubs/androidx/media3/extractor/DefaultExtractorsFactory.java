/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * It decodes nothing, so the extractor settings are ignored.
 */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { return this; }
    public DefaultExtractorsFactory setTsExtractorTimestampSearchBytes(int bytes) { return this; }
}
