/*
 * Immutable record of which role is active, either the default "primary" or "reserve", together
 * with primary probe counts and timestamps. Callers derive changed versions through copy, whose
 * mask picks which fields are kept from the old snapshot. equals, hashCode and toString cover all
 * five fields.
 */
package unnamed;

public final class HealthSnapshot {
    public final String activeRole;
    public final Long lastPrimaryProbeAtMs;
    public final int consecutivePrimarySuccesses;
    public final Long primaryHealthySinceMs;
    public final Long reserveSinceMs;

    /**
     * Starts in the primary role with no timestamps and zero successes.
     */
    public HealthSnapshot() {
        this("primary", null, 0, null, null);
    }

    public HealthSnapshot(String activeRole, Long reserveSinceMs, int consecutivePrimarySuccesses, Long lastPrimaryProbeAtMs, Long primaryHealthySinceMs) {
        this.activeRole = activeRole;
        this.reserveSinceMs = reserveSinceMs;
        this.consecutivePrimarySuccesses = consecutivePrimarySuccesses;
        this.lastPrimaryProbeAtMs = lastPrimaryProbeAtMs;
        this.primaryHealthySinceMs = primaryHealthySinceMs;
    }

    // A set bit in mask keeps the snapshot's value; a cleared bit takes the argument ("reserve" for the role).
    public static HealthSnapshot copy(HealthSnapshot healthSnapshot, Long reserveSinceMs, int consecutivePrimarySuccesses, Long lastPrimaryProbeAtMs, Long primaryHealthySinceMs, int mask) {
        // Example: mask 31 keeps every field; mask 30 keeps all fields except the role, which
        // switches to "reserve". The role can only be kept or set to "reserve".
        String role;
        if ((mask & 1) != 0) {
            role = healthSnapshot.activeRole;
        } else {
            role = "reserve";
        }
        Long reserve = (mask & 2) != 0 ? healthSnapshot.reserveSinceMs : reserveSinceMs;
        int successes = (mask & 4) != 0 ? healthSnapshot.consecutivePrimarySuccesses : consecutivePrimarySuccesses;
        Long lastProbe = (mask & 8) != 0 ? healthSnapshot.lastPrimaryProbeAtMs : lastPrimaryProbeAtMs;
        Long healthySince = (mask & 16) != 0 ? healthSnapshot.primaryHealthySinceMs : primaryHealthySinceMs;
        // Throws NullPointerException if a kept role is null.
        role.getClass();
        return new HealthSnapshot(role, reserve, successes, lastProbe, healthySince);
    }

    /**
     * Compares the five fields one after another and stops at the first difference.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HealthSnapshot)) {
            return false;
        }
        HealthSnapshot healthSnapshot = (HealthSnapshot) obj;
        if (!CommonUtils.areEqual(this.activeRole, healthSnapshot.activeRole)) {
            return false;
        }
        if (!CommonUtils.areEqual(this.reserveSinceMs, healthSnapshot.reserveSinceMs)) {
            return false;
        }
        if (this.consecutivePrimarySuccesses != healthSnapshot.consecutivePrimarySuccesses) {
            return false;
        }
        if (!CommonUtils.areEqual(this.lastPrimaryProbeAtMs, healthSnapshot.lastPrimaryProbeAtMs)) {
            return false;
        }
        if (!CommonUtils.areEqual(this.primaryHealthySinceMs, healthSnapshot.primaryHealthySinceMs)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Uses a multiplier of 31 over the fields in equals order, with a null Long counted as 0;
        // activeRole must be non-null.
        int hash = this.activeRole.hashCode() * 31;
        Long reserve = this.reserveSinceMs;
        hash = (hash + (reserve == null ? 0 : reserve.hashCode())) * 31;
        hash = (Integer.hashCode(this.consecutivePrimarySuccesses) + hash) * 31;
        Long lastProbe = this.lastPrimaryProbeAtMs;
        hash = (hash + (lastProbe == null ? 0 : lastProbe.hashCode())) * 31;
        Long healthySince = this.primaryHealthySinceMs;
        return hash + (healthySince != null ? healthySince.hashCode() : 0);
    }

    public final String toString() {
        return "Snapshot(activeRole=" + this.activeRole + ", reserveSinceMs=" + this.reserveSinceMs + ", consecutivePrimarySuccesses=" + this.consecutivePrimarySuccesses + ", lastPrimaryProbeAtMs=" + this.lastPrimaryProbeAtMs + ", primaryHealthySinceMs=" + this.primaryHealthySinceMs + ")";
    }
}
