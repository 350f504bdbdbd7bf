/*
 * Immutable description of one route from a profile: its key, failure class, health, role, display
 * name and bypass flag, plus manual priority, policy rank, capacity band and latency.
 * ValueConverter builds it from route JSON after validation and can map it to its priority or key.
 * OrderingComparator can sort it by role. equals compares all ten fields, hashCode mixes the same
 * ten, and toString lists them.
 */
package unnamed;

public final class RouteCandidate {
    public final String routeKey;
    public final String failureClass;
    public final String health;
    public final int manualPriority;
    public final int capacityBand;
    public final int latencyMs;
    /**
     * Built by ValueConverter this is primary or reserve, and OrderingComparator only tells
     * primary apart from every other value.
     */
    public final String role;
    public final int policyRank;
    /**
     * Empty when the route JSON has no display_name; otherwise non-blank, at most 64 characters
     * and free of control characters.
     */
    public final String displayName;
    /**
     * Comes from the JSON only when it is a real boolean; it is false when the field is absent.
     */
    public final boolean bypass;

    public RouteCandidate(String routeKey, String failureClass, String health, int manualPriority, int capacityBand, int latencyMs, String role, int policyRank, String displayName, boolean bypass) {
        this.routeKey = routeKey;
        this.failureClass = failureClass;
        this.health = health;
        this.manualPriority = manualPriority;
        this.capacityBand = capacityBand;
        this.latencyMs = latencyMs;
        this.role = role;
        this.policyRank = policyRank;
        this.displayName = displayName;
        this.bypass = bypass;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteCandidate)) {
            return false;
        }
        RouteCandidate routeCandidate = (RouteCandidate) obj;
        if (this.routeKey.equals(routeCandidate.routeKey) && this.failureClass.equals(routeCandidate.failureClass) && this.health.equals(routeCandidate.health) && this.manualPriority == routeCandidate.manualPriority && this.capacityBand == routeCandidate.capacityBand && this.latencyMs == routeCandidate.latencyMs && this.role.equals(routeCandidate.role) && this.policyRank == routeCandidate.policyRank && this.displayName.equals(routeCandidate.displayName) && this.bypass == routeCandidate.bypass) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31 through
        // ConnectionUtils.combineHash for the strings, ending with bypass; it reads only fields
        // that equals compares.
        return Boolean.hashCode(this.bypass) + ConnectionUtils.combineHash(this.displayName, (Integer.hashCode(this.policyRank) + ConnectionUtils.combineHash(this.role, (Integer.hashCode(this.latencyMs) + ((Integer.hashCode(this.capacityBand) + ((Integer.hashCode(this.manualPriority) + ConnectionUtils.combineHash(this.health, ConnectionUtils.combineHash(this.failureClass, this.routeKey.hashCode() * 31, 31), 31)) * 31)) * 31)) * 31, 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RouteCandidate(routeKey=");
        sb.append(this.routeKey);
        sb.append(", failureClass=");
        sb.append(this.failureClass);
        sb.append(", health=");
        sb.append(this.health);
        sb.append(", manualPriority=");
        sb.append(this.manualPriority);
        sb.append(", capacityBand=");
        sb.append(this.capacityBand);
        sb.append(", latencyMs=");
        sb.append(this.latencyMs);
        sb.append(", role=");
        sb.append(this.role);
        sb.append(", policyRank=");
        sb.append(this.policyRank);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", bypass=");
        sb.append(this.bypass);
        sb.append(")");
        return sb.toString();
    }
}
