/*
 * Immutable count of probes attempted and passed for a route. The constructor checks both counts,
 * and equals, hashCode and toString cover the same two.
 */
package unnamed;

public final class RouteProbeSummary {
    public final int attempted;
    public final int passed;

    public RouteProbeSummary(int attempted, int passed) {
        this.attempted = attempted;
        this.passed = passed;
        // Attempted must be 0 to 3, and passed between 0 and attempted: (3, 2) is accepted, while
        // (4, 0) and (2, 3) fail with Failed requirement.
        if (attempted < 0 || attempted >= 4 || passed < 0 || passed > attempted) {
            Preconditions.throwIllegalArgument("Failed requirement.");
            throw null;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteProbeSummary)) {
            return false;
        }
        RouteProbeSummary routeProbeSummary = (RouteProbeSummary) obj;
        if (this.attempted != routeProbeSummary.attempted) {
            return false;
        }
        return this.passed == routeProbeSummary.passed;
    }

    @Override
    public final int hashCode() {
        // Example: (2, 1) hashes to 2*31 + 1 = 63.
        return Integer.hashCode(this.passed) + (Integer.hashCode(this.attempted) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RouteProbeSummary(attempted=");
        sb.append(this.attempted);
        sb.append(", passed=");
        sb.append(this.passed);
        sb.append(")");
        return sb.toString();
    }
}
