/*
 * A live view of one slot of an ArrayMap, handed out by BackingMapIterator, reading and writing
 * the key and value straight from the map's parallel arrays at a fixed index. It records the map's
 * modCount when created, and every key or value access checks it. Any change to the map after that
 * makes the entry throw ConcurrentModificationException instead of reading a slot that may now
 * hold something else.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

public final class BackingMapEntry implements Map.Entry {
    public final ArrayMap map;
    public final int index;

    /**
     * Taken once at construction and never refreshed, so after any later change to the map this
     * entry can no longer be used.
     */
    public final int expectedModCount;

    public BackingMapEntry(ArrayMap arrayMapSet, int i) {
        this.map = arrayMapSet;
        this.index = i;
        this.expectedModCount = this.map.modCount;
    }

    public final void checkForComodification() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException("The backing map has been modified after this entry was obtained.");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Goes through getKey and getValue, so equals, hashCode and toString all throw once the
        // map has been modified.
        return o instanceof Map.Entry && CommonUtils.areEqual((Object) ((Map.Entry)o).getKey(), this.getKey()) && CommonUtils.areEqual(((Map.Entry)o).getValue(), this.getValue());
    }

    @Override
    public Object getKey() {
        this.checkForComodification();
        return this.map.keysArray[this.index];
    }

    @Override
    public Object getValue() {
        this.checkForComodification();
        Object[] b = this.map.valuesArray;
        b.getClass();
        return b[this.index];
    }

    @Override
    public int hashCode() {
        final Object key = this.getKey();
        final int i = (key != null) ? key.hashCode() : 0;
        final Object value = this.getValue();
        return i ^ ((value != null) ? value.hashCode() : 0);
    }

    @Override
    public Object setValue(Object object) {
        this.checkForComodification();
        this.map.checkIsMutable();
        Object[] b = this.map.valuesArray;
        // valuesArray can be null while no value has been stored; it is then allocated with
        // keysArray's length, so this.index is in range.
        if (b == null) {
            final ArrayMap arrayMap = this.map;
            final int n = arrayMap.keysArray.length;
            if (n < 0) {
                Preconditions.throwIllegalArgument("capacity must be non-negative.");
                return null;
            }
            b = new Object[n];
            arrayMap.valuesArray = b;
        }
        final int index = this.index;
        final Object o = b[index];
        b[index] = object;
        return o;
    }

    @Override
    public String toString() {
        return this.getKey() + "=" + this.getValue();
    }
}
