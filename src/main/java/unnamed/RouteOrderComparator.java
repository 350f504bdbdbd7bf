/*
 * Orders RouteCandidate objects by a delegate comparator and breaks its ties with a
 * RouteHealthTracker. Kind 0 uses the consecutive failure count, and any other kind uses
 * computeHmacBucket of the route key, both ascending.
 */
package unnamed;

import java.util.Comparator;
import java.util.LinkedHashMap;

public final class RouteOrderComparator implements Comparator {
    public final int kind;
    public final Comparator delegate;
    public final RouteHealthTracker routeTable;

    public RouteOrderComparator(Comparator comparator, RouteHealthTracker routeHealthTracker, int kind) {
        this.kind = kind;
        this.delegate = comparator;
        this.routeTable = routeHealthTracker;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int kind = this.kind;
        RouteHealthTracker routeHealthTracker = this.routeTable;
        Comparator comparator = this.delegate;
        switch (kind) {
            case 0:
                LinkedHashMap linkedHashMap = routeHealthTracker.states;
                int compare = comparator.compare(obj, obj2);
                if (compare != 0) {
                    return compare;
                }
                // Ties go to the route with fewer consecutive failures
                String firstKey = ((RouteCandidate) obj).routeKey;
                Object firstState = linkedHashMap.get(firstKey);
                if (firstState == null) {
                    firstState = new RouteRuntime();
                    linkedHashMap.put(firstKey, firstState);
                }
                Integer firstFailures = ((RouteRuntime) firstState).consecutiveFailures;
                String secondKey = ((RouteCandidate) obj2).routeKey;
                Object secondState = linkedHashMap.get(secondKey);
                if (secondState == null) {
                    secondState = new RouteRuntime();
                    linkedHashMap.put(secondKey, secondState);
                }
                return CommonUtils.compareValues(firstFailures, ((RouteRuntime) secondState).consecutiveFailures);
            default:
                int compare2 = comparator.compare(obj, obj2);
                if (compare2 != 0) {
                    return compare2;
                }
                // Keys with equal bucket values compare as 0, so their relative order is left to
                // the sort.
                return CommonUtils.compareValues(Long.valueOf(routeHealthTracker.computeHmacBucket(((RouteCandidate) obj).routeKey)), Long.valueOf(routeHealthTracker.computeHmacBucket(((RouteCandidate) obj2).routeKey)));
        }
    }
}
