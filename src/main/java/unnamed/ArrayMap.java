package unnamed;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An insertion-ordered map over parallel arrays, for the few entries a profile check builds.
 * presenceArray holds a slot's index when it is used and -1 once its entry was removed; length
 * counts the slots handed out, size the entries still present.
 */
public final class ArrayMap extends AbstractMap implements Map {
    public static final ArrayMap EMPTY;

    static {
        EMPTY = new ArrayMap(0);
        EMPTY.readOnly = true;
    }

    public Object[] keysArray;
    public Object[] valuesArray;
    public int[] presenceArray;
    public int length;
    public int size;
    public int modCount;
    public boolean readOnly;

    public ArrayMap(int capacity) {
        if (capacity < 0) {
            Preconditions.throwIllegalArgument("capacity must be non-negative.");
        }
        keysArray = new Object[capacity];
        presenceArray = new int[capacity];
    }

    public final void checkIsMutable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    public final void checkMutable() {
        checkIsMutable();
    }

    public final int indexOfKey(Object key) {
        for (int i = 0; i < length; i++) {
            if (presenceArray[i] >= 0 && CommonUtils.areEqual(keysArray[i], key)) {
                return i;
            }
        }
        return -1;
    }

    public final int indexOfValue(Object value) {
        if (valuesArray == null) {
            return -1;
        }
        for (int i = 0; i < length; i++) {
            if (presenceArray[i] >= 0 && CommonUtils.areEqual(valuesArray[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public final void removeEntryAt(int index) {
        keysArray[index] = null;
        if (valuesArray != null) {
            valuesArray[index] = null;
        }
        presenceArray[index] = -1;
        size--;
        modCount++;
    }

    public final boolean containsAllEntries(Collection entries) {
        for (Object o : entries) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry entry = (Map.Entry) o;
            int index = indexOfKey(entry.getKey());
            if (index < 0 || !CommonUtils.areEqual(valuesArray[index], entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Object put(Object key, Object value) {
        checkIsMutable();
        int index = indexOfKey(key);
        if (valuesArray == null) {
            valuesArray = new Object[keysArray.length];
        }
        if (index >= 0) {
            Object old = valuesArray[index];
            valuesArray[index] = value;
            return old;
        }
        if (length == keysArray.length) {
            int grown = Math.max(8, keysArray.length * 2);
            keysArray = Arrays.copyOf(keysArray, grown);
            valuesArray = Arrays.copyOf(valuesArray, grown);
            presenceArray = Arrays.copyOf(presenceArray, grown);
        }
        keysArray[length] = key;
        valuesArray[length] = value;
        presenceArray[length] = length;
        length++;
        size++;
        modCount++;
        return null;
    }

    @Override
    public final Object get(Object key) {
        int index = indexOfKey(key);
        return index < 0 ? null : valuesArray[index];
    }

    @Override
    public final boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    @Override
    public final boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    @Override
    public final void clear() {
        checkIsMutable();
        for (int i = 0; i < length; i++) {
            if (presenceArray[i] >= 0) {
                removeEntryAt(i);
            }
        }
        length = 0;
    }

    @Override
    public final boolean isEmpty() {
        return size == 0;
    }

    @Override
    public final int size() {
        return size;
    }

    @Override
    public final Set entrySet() {
        return new MapCollectionView(this, 0);
    }

    @Override
    public final Set keySet() {
        return new MapCollectionView(this, 1);
    }

    @Override
    public final Collection values() {
        return new MapValuesView(this);
    }
}
