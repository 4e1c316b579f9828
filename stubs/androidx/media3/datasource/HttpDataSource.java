/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * InvalidResponseCodeException carries the HTTP status of a refused request.
 */
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource {
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;
        public InvalidResponseCodeException(int responseCode) { super("Response code: " + responseCode); this.responseCode = responseCode; }
    }
}
