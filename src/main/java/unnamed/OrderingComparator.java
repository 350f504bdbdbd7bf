/*
 * Comparator with three orderings chosen by mode. Mode 0 compares map entries by the string form
 * of their keys, and 1 compares RouteChoice labels lowercased in the ru-RU locale. Any other mode
 * puts RouteCandidates with role primary ahead of all others.
 */
package unnamed;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class OrderingComparator implements Comparator {
    public final int mode;

    public OrderingComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return CommonUtils.compareValues(String.valueOf(((Map.Entry) obj).getKey()), String.valueOf(((Map.Entry) obj2).getKey()));
            case 1: {
                String label = ((RouteChoice) obj).label;
                // A fixed locale keeps the lowercasing, and so the order, the same whatever the
                // device default is.
                Locale locale = Locale.forLanguageTag("ru-RU");
                locale.getClass();
                String lowerCase = label.toLowerCase(locale);
                lowerCase.getClass();
                String label2 = ((RouteChoice) obj2).label;
                Locale locale2 = Locale.forLanguageTag("ru-RU");
                locale2.getClass();
                String lowerCase2 = label2.toLowerCase(locale2);
                lowerCase2.getClass();
                return CommonUtils.compareValues(lowerCase, lowerCase2);
            }
            default:
                // Primary maps to 0 and any other role to 1, so reserve sorts after primary and
                // two reserves compare equal.
                return CommonUtils.compareValues(((RouteCandidate) obj).role.equals("primary") ? 0 : 1, ((RouteCandidate) obj2).role.equals("primary") ? 0 : 1);
        }
    }
}
