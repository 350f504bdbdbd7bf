/*
 * Static helpers that build and throw argument and index exceptions; both methods always throw and
 * never return.
 */
package unnamed;

public final class Preconditions {
    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * The message is prefix, index, infix and bound joined; for example, ("Index ", 5, " out of
     * range ", 3) gives "Index 5 out of range 3".
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object infix, int bound) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(index);
        sb.append(infix);
        sb.append(bound);
        throw new IndexOutOfBoundsException(sb.toString());
    }
}
