/*
 * toList drains the iterator once and returns the smallest fitting list: EmptyList.INSTANCE for no
 * elements, a singleton for one, and an ArrayList otherwise. asSequence wraps an iterator as an
 * ElementSequence for such callers.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SequenceUtils extends BaseUtils {
    public static ElementSequence asSequence(Iterator iterator) {
        IterableWrapper wrapper = new IterableWrapper(1, iterator);
        return new SequenceWrapper(wrapper);
    }

    public static List toList(ElementSequence sequence) {
        sequence.getClass();
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return Strings.singletonList(first);
        }
        ArrayList list = new ArrayList<>();
        list.add(first);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
