/*
 * Wraps a sequence so that its iterator can be taken only once, by dropping the reference on the
 * first request.
 */
package unnamed;

import java.util.Iterator;

/** Hands out the wrapped sequence's iterator once; a second call fails. */
public final class SequenceWrapper implements ElementSequence {
    public ElementSequence source;

    public SequenceWrapper(ElementSequence source) {
        this.source = source;
    }

    @Override
    public final synchronized Iterator iterator() {
        ElementSequence wrapped = source;
        if (wrapped == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        // Cleared before delegating, so the sequence counts as used even if the wrapped iterator()
        // throws.
        source = null;
        return wrapped.iterator();
    }
}
