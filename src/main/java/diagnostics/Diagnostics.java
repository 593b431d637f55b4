package diagnostics;

import android.util.Log;

/**
 * The app's debug log, which the application switches off at start.
 */
public final class Diagnostics {
    private static volatile boolean enabled = true;

    private Diagnostics() {}

    public static void setEnabled(boolean enabled) {
        Diagnostics.enabled = enabled;
    }

    public static void log(String tag, String message) {
        if (enabled)
            Log.d(tag, message);
    }
}
