package unnamed;

import android.os.SystemClock;

public final class ElapsedRealtimeFunction2 extends FunctionReference implements ValueProvider {
    /**
     * Shared singleton. get returns milliseconds since boot, including deep sleep, boxed as a
     * Long.
     */
    public static final ElapsedRealtimeFunction2 INSTANCE = new ElapsedRealtimeFunction2(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    @Override
    public final Object get() {
        return SystemClock.elapsedRealtime();
    }

    public ElapsedRealtimeFunction2(int arity, Class clazz, String str, String str2) {
        super(arity, clazz, str, str2);
    }
}
