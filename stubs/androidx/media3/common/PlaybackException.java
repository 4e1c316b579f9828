/*
 * Stand-in for androidx.media3, which no registry here serves: only the members MainActivity calls.
 * The error the player reports to Player.Listener.onPlayerError, with the cause of the failure.
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001, ERROR_CODE_IO_BAD_HTTP_STATUS = 2004, ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002;
    public final int errorCode;
    public PlaybackException(String message, Throwable cause, int errorCode) { super(message, cause); this.errorCode = errorCode; }
    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case ERROR_CODE_IO_BAD_HTTP_STATUS: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case ERROR_CODE_PARSING_MANIFEST_MALFORMED: return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            default: return "invalid error code";
        }
    }
}
