/*
 * Supplies the current wall-clock time in milliseconds, boxed as a Long, through ValueProvider;
 * CURRENT_TIME is the shared instance, and its FunctionReference metadata names
 * System.currentTimeMillis.
 */
package unnamed;

public final class CurrentTimeSource extends FunctionReference implements ValueProvider {
    public static final CurrentTimeSource CURRENT_TIME = new CurrentTimeSource(0, System.class, "currentTimeMillis", "currentTimeMillis()J");

    @Override // unnamed.ValueProvider
    public final Object get() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public CurrentTimeSource(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }
}
