/*
 * Runs one of three lazy iteration strategies chosen by the constructor. Mode 0 yields each
 * element the first time it appears, mode 1 yields elements whose predicate result equals a flag,
 * and mode 2 flattens the iterators a mapper produces per source element. hasNext finds and caches
 * the next element in current and records progress in state; next hands that element out and marks
 * the cache empty. Calling hasNext repeatedly therefore skips nothing.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MultiModeIterator implements Iterator {
    /**
     * 0 is distinct, 1 is predicate match and 2 is flattening; mode picks the branch in hasNext,
     * next and remove.
     */
    public final int mode;
    public final Iterator iterator;
    public final Object source;
    /**
     * Modes 0 and 2: 0 is not computed, 1 is ready, 2 is exhausted, and mode 0 uses 3 during a
     * search. Mode 1: -1 is not computed, 1 is ready, 0 is exhausted.
     */
    public int state;
    /**
     * Holds the cached element, or in mode 2 the nested iterator being drained.
     */
    public Object current;

    public MultiModeIterator(final MappedIterable source) {
        this.mode = 2;
        this.source = source;
        this.iterator = ((Iterable) ((IterableWrapper) source.source).source).iterator();
    }

    public MultiModeIterator(final LazyIterable source) {
        this.mode = 1;
        this.source = source;
        final MappedIterable mapped = source.source;
        this.iterator = new MappingIterator(mapped);
        // -1 makes the first hasNext or next call prefetch.
        this.state = -1;
    }

    public MultiModeIterator(final Iterator iterator, final Mapper selector) {
        this.mode = 0;
        this.iterator = iterator;
        // Records every element already yielded and grows with the number of distinct elements.
        this.source = new HashSet<>();
    }

    /**
     * Moves to the next element whose predicate result equals the reversed flag; with reversed
     * false, an element whose predicate returns true is skipped.
     */
    public final void prefetch() {
        final LazyIterable lazySource = (LazyIterable)this.source;
        Iterator mappingIterator;
        while (true) {
            mappingIterator = this.iterator;
            if(!mappingIterator.hasNext()) {
                break;
            }
            final Object obj = mappingIterator.next();
            if (((Boolean)lazySource.transform.apply(obj)).booleanValue() == lazySource.reversed) {
                this.current = obj;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    /**
     * Keeps the current nested iterator while it has elements. Otherwise it maps further source
     * elements until one yields a non-empty iterator, skipping empty ones.
     */
    public final boolean advanceNested() {
        final MappedIterable source = (MappedIterable) this.source;
        final Iterator currentIterator = (Iterator)this.current;

        if (currentIterator != null && currentIterator.hasNext()) {
            this.state = 1;
            return true;
        }
        while (true) {
            final Iterator iterator = this.iterator;
            if (!iterator.hasNext()) {
                break;
            }
            final Object next = iterator.next();
            final Iterator nested = (Iterator)IteratorFunction.ITERATOR.apply(((Mapper) source.mapper).apply(next));

            if (!nested.hasNext()) continue;

            this.current = nested;
            this.state = 1;
            return true;
        }
        // Clearing current drops the reference to the last nested iterator.
        this.state = 2;
        this.current = null;
        return false;
    }

    public final boolean advanceDistinct() {
        // State 3 marks a search in progress. If the source iterator throws, the state stays 3 and
        // the next hasNext reports the failed state.
        this.state = 3;
        while (true) {
            final Iterator iterator = this.iterator;
            if (!iterator.hasNext()) {
                break;
            }
            final Object next = iterator.next();
            // HashSet.add returns false for an element already seen, so equals and hashCode decide
            // what counts as a duplicate.
            if (((HashSet)this.source).add(next)) {
                this.current = next;
                this.state = 1;
                return true;
            }
        }
        this.state = 2;
        return false;
    }

    @Override
    public final boolean hasNext() {
        boolean b = true;

        switch (this.mode) {
            case 0:
                final int distinctState = this.state;
                if (distinctState == 0) {
                    b = this.advanceDistinct();
                } else if (distinctState != 1) {
                    if (distinctState != 2) {
                        Preconditions.throwIllegalArgument("hasNext called when the iterator is in the FAILED state.");
                    }
                    b = false;
                }
                return b;
            case 1:
                if (this.state == -1) {
                    this.prefetch();
                }
                if (this.state != 1) {
                    b = false;
                }
                return b;
            default:
                final int nestedState = this.state;
                if (nestedState != 1) {
                    // In state 0 the nested iterator may be drained, so advanceNested checks it
                    // again.
                    b = nestedState != 2 && this.advanceNested();
                }
                return b;
        }
    }

    @Override
    public final Object next() {
        switch (this.mode) {
            case 0:
                final int i = this.state;
                if (i == 1) {
                    this.state = 0;
                    return this.current;
                } else if (i != 2 && this.advanceDistinct()) {
                    this.state = 0;
                    return this.current;
                } else {
                    throw new NoSuchElementException();
                }
            case 1:
                if (this.state == -1) {
                    this.prefetch();
                }

                if (this.state != 0) {
                    final Object current = this.current;
                    this.current = null;
                    // Going back to -1 makes the next call prefetch afresh.
                    this.state = -1;
                    return current;
                }

                throw new NoSuchElementException();
            default:
                final int state = this.state;
                if (state == 2) {
                    throw new NoSuchElementException();
                } else {
                    if (state == 0 && !advanceNested()) {
                        throw new NoSuchElementException();
                    } else {
                        // Setting state 0 after every element makes the next call recheck the
                        // nested iterator.
                        this.state = 0;

                        final Iterator current2 = (Iterator)this.current;
                        return current2.next();
                    }
                }
        }
    }

    @Override
    public final void remove() {
        switch (this.mode) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

}
