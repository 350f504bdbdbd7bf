/*
 * Wraps SystemClock.elapsedRealtime as a value provider: each get() returns the current
 * milliseconds since boot, boxed as a Long.
 */
package unnamed;

import android.os.SystemClock;

public final class ElapsedRealtimeFunction extends FunctionReference implements ValueProvider {
    /**
     * Shared instance; the descriptor "elapsedRealtime()J" names a no-argument method returning
     * long, matching arity 0.
     */
    public static final ElapsedRealtimeFunction ELAPSED_REALTIME = new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    @Override
    public final Object get() {
        return SystemClock.elapsedRealtime();
    }

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }
}
