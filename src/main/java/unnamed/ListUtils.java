/*
 * Helpers that build lists: empty input gives the shared EmptyList instance, and one element gives
 * a single-element list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils extends CommonUtils {

    public static List listOf(Object... objects) {
        if (objects.length == 0) {
            return EmptyList.INSTANCE;
        } else {
            // Arrays.asList is a fixed-size view backed by the argument array.
            List list = Arrays.asList(objects);
            return list;
        }
    }

    public static final List simplify(List list) {
        int i = list.size();
        if (i != 0) {
            // Lists with more than one element are returned as they are.
            return i != 1 ? list : singletonList(list.get(0));
        } else {
            return EmptyList.INSTANCE;
        }
    }

}
