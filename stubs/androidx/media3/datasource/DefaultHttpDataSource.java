/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * The factory keeps the user agent, timeouts and redirect choice that ExoPlayer opens streams with.
 */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    public static final class Factory {
        public String userAgent = "ExoPlayer"; public int connectTimeoutMs = 8000, readTimeoutMs = 8000; public boolean allowCrossProtocolRedirects;
        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }
    }
}
