package unnamed;

/** Stand-in for Kotlin's Unit value. */
public final class UnitMarker {
    public static final UnitMarker INSTANCE = new UnitMarker();

    /**
     * Prints the same text as Kotlin's Unit.
     */
    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
