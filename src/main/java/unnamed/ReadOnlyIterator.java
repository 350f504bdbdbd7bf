/*
 * Iterator over either an object array or the routes of a RouteSequence, with removal always
 * refused. The kind field, fixed by whichever constructor ran, selects the branch in every method;
 * position is the next array index for kind 0 but the remaining item budget for kind 1.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Kind 0 walks an array; kind 1 yields at most 32 items of a route sequence.
 */
public final class ReadOnlyIterator implements Iterator {
    public final int kind;
    public int position;
    public final Object source;

    public ReadOnlyIterator(Object[] items) {
        this.kind = 0;
        this.source = items;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                if (this.position < ((Object[]) source).length) {
                    return true;
                }
                return false;
            default:
                // Kind 1 stops once the budget reaches zero even if routes remain; e.g. 40 routes
                // yield 32, then hasNext is false.
                if (this.position > 0 && ((Iterator) source).hasNext()) {
                    return true;
                }
                return false;
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        int kind = this.kind;
        Object source = this.source;
        switch (kind) {
            case 0:
                try {
                    Object[] items = (Object[]) source;
                    int index = this.position;
                    this.position = index + 1;
                    return items[index];
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Undoing the increment leaves position at the array length, so repeated calls
                    // past the end fail the same way, with the array error turned into the
                    // NoSuchElementException that Iterator requires.
                    this.position--;
                    throw new NoSuchElementException(e.getMessage());
                }
            default:
                int remaining = this.position;
                // The budget is checked first, so a spent budget throws without advancing the
                // routes iterator; that iterator can still throw if routes run out first.
                if (remaining == 0) {
                    throw new NoSuchElementException();
                }
                this.position = remaining - 1;
                return ((Iterator) source).next();
        }
    }

    @Override // java.util.Iterator
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public ReadOnlyIterator(RouteSequence routeSequence) {
        this.kind = 1;
        // The budget that next() counts down.
        this.position = 32;
        // The routes iterator is taken once here, so later iteration walks the collection from
        // this iterator onward.
        this.source = routeSequence.routes.iterator();
    }
}
