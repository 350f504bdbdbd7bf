/*
 * Immutable pair of a generation number and the time in milliseconds at which the plan should run.
 * equals compares both fields, and hashCode and toString are built from the same two.
 */
package unnamed;

public final class RoutePlan {
    public final long generation;
    public final long executeAtMs;

    public RoutePlan(long generation, long executeAtMs) {
        this.generation = generation;
        this.executeAtMs = executeAtMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RoutePlan)) {
            return false;
        }
        RoutePlan routePlan = (RoutePlan) obj;
        if (this.generation != routePlan.generation) {
            return false;
        }
        return this.executeAtMs == routePlan.executeAtMs;
    }

    @Override
    public final int hashCode() {
        // Example: generation 1 and executeAtMs 5 hash to 1*31 + 5 = 36.
        return Long.hashCode(this.executeAtMs) + (Long.hashCode(this.generation) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Plan(generation=");
        sb.append(this.generation);
        sb.append(", executeAtMs=");
        sb.append(this.executeAtMs);
        sb.append(")");
        return sb.toString();
    }
}
