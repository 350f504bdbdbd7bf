/*
 * Helpers for building LinkedHashMaps and reading from them. getOrFail checks containsKey only
 * when get returns null, so a key mapped to null is returned as null while an absent key throws.
 * mapOf sizes its map with mapCapacity, so nine pairs get a capacity of 13 and fit without
 * rehashing. With duplicate keys, the later pair's value wins but keeps the first position. No
 * pairs yields the shared immutable empty map.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class Maps extends Strings {
    public static Object getOrFail(LinkedHashMap map, Object key) {
        Object value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    public static Map mapOf(Pair... pairs) {
        if (pairs.length > 0) {
            Map map = new LinkedHashMap<>(mapCapacity(pairs.length));
            for (Pair pair : pairs) {
                map.put(pair.first, pair.second);
            }
            return map;
        }
        return Collections.EMPTY_MAP;
    }
}
