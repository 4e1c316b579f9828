/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * The factory hands the HTTP factory on to the player.
 */
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    public static final class Factory {
        public final DefaultHttpDataSource.Factory http;
        public Factory(Context context, DefaultHttpDataSource.Factory http) { this.http = http; }
    }
}
