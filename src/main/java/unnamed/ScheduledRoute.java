/*
 * An immutable pairing of a route candidate with a start delay in milliseconds, as built by
 * buildSchedule; equals, hashCode and toString cover both fields.
 */
package unnamed;

public final class ScheduledRoute {
    public final RouteCandidate route;
    public final long startAfterMs;

    public ScheduledRoute(RouteCandidate candidate, long startAfterMs) {
        // getClass rejects a null candidate at construction, which is what lets hashCode call
        // route.hashCode without a check.
        candidate.getClass();
        this.route = candidate;
        this.startAfterMs = startAfterMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ScheduledRoute)) {
            return false;
        } else {
            ScheduledRoute r = (ScheduledRoute) other;
            if (!CommonUtils.areEqual(this.route, r.route)) {
                return false;
            } else if (this.startAfterMs != r.startAfterMs) {
                return false;
            } else {
                return true;
            }
        }
    }

    public final int hashCode() {
        // A 31-multiplier fold of the route hash with Long.hashCode of the delay, consistent with
        // equals comparing the same two fields.
        return this.route.hashCode() * 31 + Long.hashCode(this.startAfterMs);
    }

    public final String toString() {
        return "ScheduledRoute(route=" + this.route + ", startAfterMs=" + this.startAfterMs + ")";
    }
}
