/*
 * A shared empty sequence: iterating yields nothing, and take() returns the same singleton.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

public final class EmptyTakeableSequence implements ElementSequence, TakeableResource {
    public static final EmptyTakeableSequence INSTANCE = new EmptyTakeableSequence();
    @Override
    public final Iterator iterator() {
        return (Iterator) Collections.emptyIterator();
    }

    @Override
    public final ElementSequence take() {
        return INSTANCE;
    }
}
