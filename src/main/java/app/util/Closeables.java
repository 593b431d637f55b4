package app.util;

import java.io.Closeable;
import java.io.IOException;

import kotlin.ExceptionsKt;

/**
 * A pending exception here always takes priority over a failure while closing.
 */
public final class Closeables {

    /**
     * Closes the given closeable; a failure while closing is attached as suppressed
     * to the given exception when there is one.
     */
    public static final void closeAndSuppress(Closeable closeable, Throwable preferredExceptionIfSuppressed) throws IOException{
        if (closeable == null)
            return;
        // With no pending exception, a close failure propagates to the caller.
        if (preferredExceptionIfSuppressed == null) {
            // No need to suppress exceptions
            closeable.close();
            return;
        }
        // Catching Throwable means no close failure, not even an Error, replaces the pending
        // exception.
        try {
            closeable.close();
        } catch (Throwable t) {
            ExceptionsKt.addSuppressed(preferredExceptionIfSuppressed, t);
        }
    }
}
