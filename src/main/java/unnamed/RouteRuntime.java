/*
 * Mutable health record for one route: the consecutive failure count, when a cooldown ends and
 * when the route last succeeded, with value-based equals, hashCode and toString.
 */
package unnamed;

import java.time.Instant;

public final class RouteRuntime {
    public int consecutiveFailures;
    public Instant cooldownUntil;
    public Instant lastSuccessAt;

    /**
     * Starting state for a route: zero failures, with both instants null.
     */
    public RouteRuntime() {
        this(0, null, null);
    }

    public RouteRuntime(int consecutiveFailures, Instant cooldownUntil, Instant lastSuccessAt) {
        this.consecutiveFailures = consecutiveFailures;
        this.cooldownUntil = cooldownUntil;
        this.lastSuccessAt = lastSuccessAt;
    }

    /**
     * Field-by-field copy; the Instant values are shared (Instant is immutable), and later
     * assignments to the copy's fields leave the original unchanged.
     */
    public static RouteRuntime copy(RouteRuntime routeRuntime) {
        int consecutiveFailures = routeRuntime.consecutiveFailures;
        Instant cooldownUntil = routeRuntime.cooldownUntil;
        Instant lastSuccessAt = routeRuntime.lastSuccessAt;
        return new RouteRuntime(consecutiveFailures, cooldownUntil, lastSuccessAt);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteRuntime)) {
            return false;
        }
        RouteRuntime routeRuntime = (RouteRuntime) obj;
        // Equal only when the failure count and both instants match.
        if (this.consecutiveFailures != routeRuntime.consecutiveFailures || !CommonUtils.areEqual(this.cooldownUntil, routeRuntime.cooldownUntil) || !CommonUtils.areEqual(this.lastSuccessAt, routeRuntime.lastSuccessAt)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash is 31*(31*failures + hash(cooldownUntil)) + hash(lastSuccessAt), with null
        // instants as 0, so a fresh RouteRuntime hashes to 0. Because the fields are mutable,
        // changing one changes the hash.
        int hashCode = Integer.hashCode(this.consecutiveFailures) * 31;
        Instant cooldownUntil = this.cooldownUntil;
        int hashCode2 = (hashCode + (cooldownUntil == null ? 0 : cooldownUntil.hashCode())) * 31;
        Instant lastSuccessAt = this.lastSuccessAt;
        return hashCode2 + (lastSuccessAt != null ? lastSuccessAt.hashCode() : 0);
    }

    public final String toString() {
        return "RouteRuntime(consecutiveFailures=" + this.consecutiveFailures + ", cooldownUntil=" + this.cooldownUntil + ", lastSuccessAt=" + this.lastSuccessAt + ")";
    }
}
