/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * It hands the data source on to the player.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSource;
    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSource, DefaultExtractorsFactory extractors) { this.dataSource = dataSource; }
}
