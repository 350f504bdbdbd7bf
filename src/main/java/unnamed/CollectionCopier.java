/*
 * Appends every element of an iterable to a target collection. It uses one bulk addAll when the
 * source is already a Collection, and element-by-element adds otherwise.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionCopier extends CommonUtils {

    public static void addAllTo(Iterable source, Collection target) {
        if (source instanceof Collection) {
            target.addAll((Collection) source);
            return;
        }

        Iterator it = source.iterator();
        while (it.hasNext()) {
            target.add(it.next());
        }
    }
}
