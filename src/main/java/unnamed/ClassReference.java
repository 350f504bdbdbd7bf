/*
 * Wraps a java.lang.Class as a KClass whose equality and hash come from the Java class returned by
 * CommonUtils.javaClassOf. The static block pairs each class in a fixed list with its position (0,
 * 1, 2, and so on) and builds a map from those pairs. The map's shape depends on the count: empty,
 * singleton or an insertion-ordered LinkedHashMap. toString marks the class as having no Kotlin
 * reflection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassReference implements KClass {
    public final Class type;

    static {
        // Builds a class-to-position map; the result is not kept.
        Iterable classes = ListUtils.listOf(new Class[]{ValueProvider.class, Mapper.class, ActionSource.class,
                RegisteredType02.class, RegisteredType03.class, RegisteredType04.class, RegisteredType05.class,
                RegisteredType06.class, RegisteredType07.class, RegisteredType08.class, RegisteredType09.class,
                RegisteredType10.class, RegisteredType11.class, RegisteredType12.class, RegisteredType13.class,
                RegisteredType14.class, RegisteredType15.class, RegisteredType16.class, RegisteredType17.class,
                RegisteredType18.class, RegisteredType19.class, RegisteredType20.class, RegisteredType21.class});
        // Sized in advance from the list's size, as given by collectionSizeOrDefault.
        ArrayList pairs = new ArrayList(CommonUtils.collectionSizeOrDefault(classes));
        int idx = 0;
        for (Object o : classes) {
            int index = idx;
            idx++;
            // idx only counts up from zero, so this check fires only if the count wraps past
            // Integer.MAX_VALUE.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Class k = (Class) o;
            pairs.add(new Pair(k, Integer.valueOf(index)));
        }
        switch (pairs.size()) {
            case 0: {
                break;
            }
            case 1: {
                Pair single = (Pair) pairs.get(0);
                (Collections.singletonMap(single.first, single.second)).getClass();
                break;
            }
            default: {
                // Maps.mapCapacity turns the pair count into a capacity for the LinkedHashMap,
                // which keeps the classes in list order.
                Map r = new LinkedHashMap(Maps.mapCapacity(pairs.size()));
                Iterator iter = pairs.iterator();
                while (true) {
                    if (!iter.hasNext()) {
                        break;
                    }
                    Pair p = (Pair) iter.next();
                    Object key = p.first;
                    Object value = p.second;
                    r.put(key, value);
                }
            }
        }
    }

    public ClassReference(Class jClass) {
        this.type = jClass;
    }

    @Override
    public boolean equals(Object object) {
        // Compares the underlying Java classes, not the wrapper objects, so two wrappers of the
        // same class are equal; hashCode uses the same class so that equal instances hash alike.
        return object instanceof ClassReference && CommonUtils.javaClassOf(this).equals(CommonUtils.javaClassOf((ClassReference) object));
    }

    @Override
    public int hashCode() {
        return CommonUtils.javaClassOf(this).hashCode();
    }

    @Override
    public String toString() {
        return this.type + " (Kotlin reflection is not available)";
    }
}
