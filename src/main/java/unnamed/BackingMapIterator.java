/*
 * Walks an ArrayMap's slots in index order and yields entries, keys or values depending on kind.
 * Slots whose presenceArray value is negative are skipped, so the cursor always rests on a live
 * slot or at map.length, and hasNext only has to compare it with length. Like BackingMapEntry, it
 * takes a snapshot of modCount and fails fast when the map changes. remove() goes through the map
 * and then refreshes the snapshot, so iteration can go on after its own removals.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class BackingMapIterator implements Iterator {
    public final ArrayMap map;
    /**
     * Chooses what next() returns: 0 builds a BackingMapEntry, 1 returns the key, and any other
     * value returns the value from valuesArray.
     */
    public final int kind;
    public int expectedModCount;
    public int cursor;
    /**
     * Index of the slot last returned by next(), or -1 when nothing is pending removal; remove()
     * sets it back to -1, so two removes in a row throw.
     */
    public int lastReturned;

    public BackingMapIterator(ArrayMap arrayMapSet, int b) {
        this.map = arrayMapSet;
        this.kind = b;
        this.lastReturned = -1;
        this.expectedModCount = this.map.modCount;
        // Skipping empty slots before the first call makes hasNext() correct even when the leading
        // slots are empty.
        this.skipEmptySlots();
    }

    public final void checkForComodification() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public final void skipEmptySlots() {
        while (true) {
            // Stops at the first slot whose presence value is not negative; for example, with
            // presence values [-1, -1, 0] and length 3 the cursor moves from 0 to 2.
            if (this.cursor >= this.map.length || this.map.presenceArray[this.cursor] >= 0) {
                break;
            }
            ++this.cursor;
        }
    }

    @Override
    public boolean hasNext() {
        return this.cursor < this.map.length;
    }

    @Override
    public Object next() {
        Object element;
        switch (this.kind) {
            case 0: {
                this.checkForComodification();
                if (this.cursor >= this.map.length) {
                    throw new NoSuchElementException();
                }
                final int lastIndex = this.cursor;
                this.cursor = lastIndex + 1;
                this.lastReturned = lastIndex;
                final Object nextEntry = new BackingMapEntry(this.map, this.lastReturned);
                // Advancing after lastReturned is recorded keeps the cursor on a live slot, so the
                // next hasNext() stays accurate.
                this.skipEmptySlots();
                return nextEntry;
            }
            case 1: {
                this.checkForComodification();
                if (this.cursor >= this.map.length) {
                    throw new NoSuchElementException();
                }
                final int lastIndex = this.cursor;
                this.cursor = lastIndex + 1;
                this.lastReturned = lastIndex;
                element = this.map.keysArray[this.lastReturned];
                this.skipEmptySlots();
                return element;
            }
            default: {
                this.checkForComodification();
                if (this.cursor >= this.map.length) {
                    throw new NoSuchElementException();
                }
                final int lastIndex = this.cursor;
                this.cursor = lastIndex + 1;
                this.lastReturned = lastIndex;
                final Object[] b = this.map.valuesArray;
                b.getClass();
                element = b[this.lastReturned];
                this.skipEmptySlots();
                return element;
            }
        }
    }

    @Override
    public void remove() {
        this.checkForComodification();
        if (this.lastReturned == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        this.map.checkIsMutable();
        this.map.removeEntryAt(this.lastReturned);
        this.lastReturned = -1;
        // Resyncing after this iterator's own removal lets iteration continue, while changes made
        // elsewhere still trigger the exception.
        this.expectedModCount = this.map.modCount;
    }
}
