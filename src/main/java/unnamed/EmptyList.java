/*
 * Supplies one shared list with no elements. AbstractList derives iteration, equality and hashing
 * from size and get, so every view of it is empty, and its inherited mutators throw
 * UnsupportedOperationException.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared immutable list with no elements. */
public final class EmptyList extends AbstractList implements RandomAccess, Serializable {
    public static final EmptyList INSTANCE = new EmptyList();

    @Override
    public final int size() {
        return 0;
    }

    @Override
    public final Object get(int index) {
        // Every index throws, 0 included, because no index is valid.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }
}
