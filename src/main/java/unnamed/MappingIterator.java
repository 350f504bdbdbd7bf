/*
 * Applies the MappedIterable's mapper lazily to each source element as next() is called. hasNext
 * defers to the source iterator, which is taken once at construction, and removal is always
 * refused.
 */
package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator {
    public final MappedIterable transformer;
    public final Iterator sourceIterator;

    public MappingIterator(MappedIterable mappedSequence) {
        this.transformer = mappedSequence;

        this.sourceIterator = mappedSequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        return this.sourceIterator.hasNext();
    }

    @Override
    public Object next() {
        return transformer.mapper.apply(this.sourceIterator.next());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
