/*
 * Writes warnings to the Android log under one fixed tag and turns error codes into exceptions.
 */
package unnamed;

/** Logging by fixed codes: warn records a rejection and returns, error fails the call. */
public final class Log {
    private static final String TAG = "TorneRa";

    public static void warn(String code) {
        android.util.Log.w(TAG, code);
    }

    public static void error(String code) {
        // The code becomes the exception message, so a call to error never returns normally.
        throw new IllegalStateException(code);
    }
}
