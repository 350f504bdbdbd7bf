/*
 * Exposes an ArrayMap as a live Set of entries or keys. Size, emptiness, clearing, lookups and
 * removals act directly on the backing map, and iteration is delegated to BackingMapIterator.
 * Adding is unsupported. Removals check the map's mutability first, except that an entry-view
 * remove of a non-entry returns false at once.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Set view over a ArrayMap: kind 0 views its entries, any other kind its keys. */
public final class MapCollectionView extends AbstractSet implements Set {
    public final int kind;
    public final ArrayMap backing;

    public MapCollectionView(ArrayMap backing, int kind) {
        this.kind = kind;
        this.backing = backing;
    }

    @Override
    public final int size() {
        // Reads the map's size field directly rather than counting through the iterator.
        return backing.size;
    }

    @Override
    public final void clear() {
        backing.clear();
    }

    @Override
    public final boolean contains(Object element) {
        // An entry counts only if its key is present and its value matches, compared with
        // CommonUtils.areEqual.
        switch (kind) {
            case 0: {
                if (!(element instanceof Map.Entry)) return false;
                Map.Entry entry = (Map.Entry) element;
                int index = backing.indexOfKey(entry.getKey());
                if (index < 0) return false;
                return CommonUtils.areEqual(backing.valuesArray[index], entry.getValue());
            }
            default:
                return backing.containsKey(element);
        }
    }

    @Override
    public final boolean isEmpty() {
        return backing.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                // Kind 0 maps to iterator mode 0; every other kind, not just 1, maps to mode 1,
                // matching contains and remove.
                return new BackingMapIterator(backing, 0);
            default:
                return new BackingMapIterator(backing, 1);
        }
    }

    @Override
    public final boolean remove(Object element) {
        switch (kind) {
            case 0: {
                if (!(element instanceof Map.Entry)) return false;
                Map.Entry entry = (Map.Entry) element;
                backing.checkIsMutable();
                int index = backing.indexOfKey(entry.getKey());
                if (index < 0) return false;
                // An entry is removed only when its value also matches: with {a=1}, removing a=2
                // returns false and keeps a.
                if (!CommonUtils.areEqual(backing.valuesArray[index], entry.getValue())) return false;
                backing.removeEntryAt(index);
                return true;
            }
            default: {
                backing.checkIsMutable();
                // The key view removes by key alone, whatever the stored value is.
                int index = backing.indexOfKey(element);
                if (index < 0) return false;
                backing.removeEntryAt(index);
                return true;
            }
        }
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection elements) {
        switch (kind) {
            case 0:
                // Entry containment goes to the map in one call; keys fall back to AbstractSet,
                // which calls contains for each element.
                return backing.containsAllEntries(elements);
            default:
                return super.containsAll(elements);
        }
    }

    @Override
    public final boolean removeAll(Collection elements) {
        // Mutability is checked once up front, even for an empty argument. The inherited logic
        // then removes through this view's remove or its iterator.
        backing.checkIsMutable();
        return super.removeAll(elements);
    }

    @Override
    public final boolean retainAll(Collection elements) {
        backing.checkIsMutable();
        return super.retainAll(elements);
    }
}
