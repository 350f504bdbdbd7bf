/*
 * Tracks per-route failure state for one profile and turns candidate lists into ranked, staggered
 * connection schedules. Each route key maps to a RouteRuntime that holds consecutive failures, a
 * cooldown deadline and the last success. recordFailure and recordSuccess update it, and
 * selectCandidates filters on role, health, capacity and cooldown, then sorts. buildSchedule takes
 * up to three sorted routes with distinct failure classes. Every method that touches states is
 * synchronized on the tracker, and snapshotStates and restoreStates exchange maps of
 * RouteRuntime.copy results rather than the live map.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RouteHealthTracker {
    public final String profileId;
    /**
     * Cooldown lengths in minutes for recordFailure: index 0 after the second consecutive failure,
     * 1 after the third, and 2 from the fourth on.
     */
    public List backoffMinutes = ListUtils.listOf(new Long[]{
            Long.valueOf(5L),
            Long.valueOf(15L),
            Long.valueOf(60L)});
    /**
     * Insertion-ordered map from route key to RouteRuntime; selectCandidates and the record
     * methods create entries lazily, and only restoreStates removes them.
     */
    public final LinkedHashMap states = new LinkedHashMap();

    public static final Set BLOCKED_STATES = CommonUtils.setOf(new String[]{"blocked_segment", "blocked_broad_policy", "origin_down", "quarantine", "maintenance", "retired"});
    public static final LinkedHashSet USABLE_STATES;
    public static final Map STATUS_CODES = Maps.mapOf(
            new Pair[]{new Pair("healthy", 0), new Pair("degraded_segment", 1), new Pair("unknown", 2), new Pair("testing", 3)});
    public static final Set ROUTE_TYPES = CommonUtils.setOf(new String[]{"primary", "reserve"});

    static {
        // USABLE_STATES is the union of the STATUS_CODES keys and BLOCKED_STATES, in that order;
        // because blocked states are inside it, isSelectable has to exclude them separately.
        Set set = STATUS_CODES.keySet();
        Set elements = BLOCKED_STATES;
        Set result = new LinkedHashSet(Maps.mapCapacity(set.size() + elements.size()));
        result.addAll(set);
        CollectionCopier.addAllTo(elements, result);
        USABLE_STATES = (LinkedHashSet) result;
    }

    public RouteHealthTracker(String profileId) {
        this.profileId = profileId;
    }

    public static final boolean isSelectable(RouteCandidate candidate) {
        String role = candidate.role;
        String health = candidate.health;
        // In effect a route qualifies only with role primary or reserve, a health among the
        // STATUS_CODES keys, and a positive capacityBand. For example, health "quarantine" passes
        // the usable check but fails the blocked one.
        return ROUTE_TYPES.contains(role)
                && USABLE_STATES.contains(health)
                && !BLOCKED_STATES.contains(health)
                && candidate.capacityBand > 0;
    }

    public final synchronized List<RouteCandidate> selectCandidates(List list, Instant instant) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            RouteCandidate candidate = (RouteCandidate) iterator.next();
            LinkedHashMap map = this.states;
            RouteRuntime runtime = (RouteRuntime) map.get(candidate.routeKey);
            // Candidates that are filtered out still get a runtime entry here, so they show up in
            // later snapshots.
            if (runtime == null) {
                runtime = new RouteRuntime();
                map.put(candidate.routeKey, runtime);
            }
            if (isSelectable(candidate)) {
                Instant cooldown = runtime.cooldownUntil;
                // The cooldown end counts as expired: a route whose cooldownUntil equals instant
                // is eligible again.
                if (cooldown == null || !cooldown.isAfter(instant)) {
                    arrayList.add(candidate);
                }
            }
        }
        // Each comparator wraps the previous one, and two RouteOrderComparator steps are given
        // this tracker; the numeric arguments select behaviour inside those comparator classes.
        CompositeComparator comp = new CompositeComparator(new OrderingComparator(2), 3);
        CompositeComparator comp2 = new CompositeComparator(comp, 4);
        CompositeComparator comp3 = new CompositeComparator(comp2, 5);
        CompositeComparator comp4 = new CompositeComparator(comp3, 7);
        RouteOrderComparator comp5 = new RouteOrderComparator(comp4, this, 0);
        CompositeComparator comp6 = new CompositeComparator(comp5, 6);
        RouteOrderComparator finalComp = new RouteOrderComparator(comp6, this, 1);
        return CommonUtils.sortedWith(arrayList, finalComp);
    }

    /**
     * Returns the first candidate that has the given routeKey and passes isSelectable, or null.
     * Unlike selectCandidates it ignores cooldowns and creates no runtime entries.
     */
    public final synchronized RouteCandidate findUsableRoute(List list, String routeKey) {
        Iterator it = list.iterator();
        while (true) {
            Object next;
            if (it.hasNext()) {
                next = it.next();
                RouteCandidate r = (RouteCandidate) next;
                if (!r.routeKey.equals(routeKey) || !isSelectable(r)) {
                    continue;
                }
            } else {
                next = null;
            }
            return (RouteCandidate) next;
        }
    }

    public final synchronized void recordFailure(String routeKey, Instant instant) {
        LinkedHashMap map = this.states;
        RouteRuntime runtime = (RouteRuntime) map.get(routeKey);
        if (runtime == null) {
            runtime = new RouteRuntime();
            map.put(routeKey, runtime);
        }
        // With backoff 5, 15 and 60, a first failure leaves the cooldown as it was, the second
        // sets instant + 5 min, the third + 15, and the fourth and later + 60, each counted from
        // this failure's time.
        runtime.consecutiveFailures++;
        Instant cooldownUntil = runtime.cooldownUntil;
        Instant newCooldown = null;
        // The cooldown starts at the second consecutive failure and grows with each further one.
        if (runtime.consecutiveFailures == 2) {
            Duration duration = Duration.ofMinutes(((Number) backoffMinutes.get(0)).longValue());
            newCooldown = instant.plus(duration);
        } else if (runtime.consecutiveFailures == 3) {
            Duration duration = Duration.ofMinutes(((Number) backoffMinutes.get(1)).longValue());
            newCooldown = instant.plus(duration);
        } else if (4 <= runtime.consecutiveFailures && runtime.consecutiveFailures <= Integer.MAX_VALUE) {
            Duration duration = Duration.ofMinutes(((Number) backoffMinutes.get(2)).longValue());
            newCooldown = instant.plus(duration);
        } else {
            newCooldown = cooldownUntil;
        }
        runtime.cooldownUntil = newCooldown;
    }

    public final synchronized void recordSuccess(String routeKey, Instant instant) {
        LinkedHashMap map = this.states;
        RouteRuntime runtime = (RouteRuntime) map.get(routeKey);
        if (runtime == null) {
            runtime = new RouteRuntime();
            map.put(routeKey, runtime);
        }
        // Any success clears the backoff completely, so the next failure starts the ladder again
        // from the beginning.
        runtime.consecutiveFailures = 0;
        runtime.cooldownUntil = null;
        runtime.lastSuccessAt = instant;
    }

    public final synchronized void restoreStates(LinkedHashMap map) {
        // Replaces the whole live state; route keys missing from the given map are dropped.
        states.clear();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            states.put((String) entry.getKey(), RouteRuntime.copy((RouteRuntime) entry.getValue()));
        }
    }

    // Schedules up to three routes with distinct failure classes, the later ones after a delay.
    public final synchronized List buildSchedule(List list, Instant instant) {
        List candidates = selectCandidates(list, instant);
        if (candidates.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        // The top-sorted candidate always starts at once with delay 0, and its failure class is
        // marked as used.
        ArrayList arrayList = new ArrayList(Arrays.asList(new ScheduledRoute[]{new ScheduledRoute((RouteCandidate) CommonUtils.first(candidates), 0L)}));
        LinkedHashSet used = new LinkedHashSet(Maps.mapCapacity(1));
        used.add(((RouteCandidate) CommonUtils.first(candidates)).failureClass);

        RouteCandidate best = (RouteCandidate) CommonUtils.first(candidates);
        Iterable others = candidates;
        RouteCandidate primaryAlt = null;
        for (Object o : others) {
            RouteCandidate c = (RouteCandidate) o;
            // First choice of primary alternative: the earliest primary whose policyRank differs
            // from the leader's and whose failure class is still unused.
            if (c.role.equals("primary") && c.policyRank != best.policyRank && !used.contains(c.failureClass)) {
                primaryAlt = c;
                break;
            }
        }
        RouteCandidate reserveAlt = null;
        for (Object o : others) {
            RouteCandidate c = (RouteCandidate) o;
            // The reserve pick must also avoid the primary alternative's failure class, so the two
            // fallbacks never share one.
            if (c.role.equals("reserve") && !used.contains(c.failureClass)) {
                String excludeClass = primaryAlt != null ? primaryAlt.failureClass : null;
                if (!c.failureClass.equals(excludeClass)) {
                    reserveAlt = c;
                    break;
                }
            }
        }
        // When no primary differs in policyRank, look again without that condition, still avoiding
        // the reserve pick's class.
        if (primaryAlt == null) {
            for (Object o : others) {
                RouteCandidate c = (RouteCandidate) o;
                if (c.role.equals("primary") && !used.contains(c.failureClass)) {
                    String excludeClass = reserveAlt != null ? reserveAlt.failureClass : null;
                    if (!c.failureClass.equals(excludeClass)) {
                        primaryAlt = c;
                        break;
                    }
                }
            }
        }
        RouteCandidate[] fallbacks = {primaryAlt, reserveAlt};
        ArrayList presentFallbacks = new ArrayList();
        for (int i = 0; i < 2; i++) {
            RouteCandidate fallback = fallbacks[i];
            if (fallback != null) {
                presentFallbacks.add(fallback);
            }
        }
        // The preferred fallbacks come first, then the full sorted list fills in; used.add rejects
        // any failure class already taken, including the leader's, so every scheduled route has
        // its own class.
        List fallbackList = CommonUtils.plus(presentFallbacks, others);
        for (Object o : fallbackList) {
            RouteCandidate candidate = (RouteCandidate) o;
            if (used.add(candidate.failureClass)) {
                // The second route waits 750 ms and the third 1750 ms; for example, leader A
                // (class x), primaryAlt B (y) and reserveAlt C (z) give [A@0, B@750, C@1750].
                long delay = arrayList.size() == 1 ? 750L : 1750L;
                arrayList.add(new ScheduledRoute(candidate, delay));
                // Stops at three routes; with fewer distinct failure classes the schedule is
                // shorter.
                if (arrayList.size() == 3) break;
            }
        }
        return arrayList;
    }

    public final synchronized LinkedHashMap snapshotStates() {
        LinkedHashMap source = states;
        // Presized from the live map's size and filled in the same insertion order, with a
        // RouteRuntime.copy for each value.
        LinkedHashMap result = new LinkedHashMap(Maps.mapCapacity(source.size()));
        for (Object entry : source.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            RouteRuntime copy = RouteRuntime.copy((RouteRuntime) e.getValue());
            result.put(e.getKey(), copy);
        }
        return result;
    }

    // First four bytes of an HMAC-SHA256 keyed with the profile id, read as an unsigned int.
    public final long computeHmacBucket(String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] profileBytes = profileId.getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(Objects.requireNonNull(profileBytes), "HmacSHA256"));
            byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
            byte[] hash = mac.doFinal(inputBytes);
            // Only the first 4 of the 32 digest bytes are read, big-endian by ByteBuffer's
            // default, giving a value from 0 to 4294967295 that stays the same for the same
            // profile and input.
            ByteBuffer buffer = ByteBuffer.wrap(hash, 0, 4);
            int value = buffer.getInt();
            return Integer.toUnsignedLong(value);
        } catch (Throwable first) {
            // Checked exceptions from Mac, such as NoSuchAlgorithmException or
            // InvalidKeyException, leave the method undeclared through rethrow.
            throw rethrow(first);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
