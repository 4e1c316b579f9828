/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * An item is just the address and the optional MIME type hint.
 */
package androidx.media3.common;

public final class MediaItem {
    public final String uri, mimeType;
    MediaItem(String uri, String mimeType) { this.uri = uri; this.mimeType = mimeType; }

    public static final class Builder {
        String uri, mimeType;
        public Builder setUri(String uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public MediaItem build() { return new MediaItem(uri, mimeType); }
    }
}
