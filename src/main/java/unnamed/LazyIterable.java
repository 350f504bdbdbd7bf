/*
 * Holds a source, a reversal flag and a transform, and gives each iterator call a fresh
 * MultiModeIterator built over itself.
 */
package unnamed;

import java.util.Iterator;

public final class LazyIterable implements ElementSequence {
    public final MappedIterable source;
    public final boolean reversed;
    public final Mapper transform;

    public LazyIterable(MappedIterable source, boolean reversed, Mapper transform) {
        this.source = source;
        this.reversed = reversed;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new MultiModeIterator(this);
    }
}
