/*
 * Immutable value holding two timeouts, two lists and a seconds count, with units as the field
 * names give them. equals, hashCode and toString all cover the same five fields.
 */
package unnamed;

import java.util.List;

public final class ClientSelectionPolicy {
    public final long attemptTimeoutMs;
    /**
     * The lists are stored as given, so later changes the caller makes to them show up in this
     * object's equality and hash.
     */
    public final List cooldownMinutes;
    public final long overallTimeoutMs;
    public final int stableSeconds;
    public final List staggerMs;

    public ClientSelectionPolicy(long attemptTimeoutMs, long overallTimeoutMs, List staggerMs, List cooldownMinutes, int stableSeconds) {
        this.attemptTimeoutMs = attemptTimeoutMs;
        this.overallTimeoutMs = overallTimeoutMs;
        this.staggerMs = staggerMs;
        this.cooldownMinutes = cooldownMinutes;
        this.stableSeconds = stableSeconds;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ClientSelectionPolicy) {
                ClientSelectionPolicy other = (ClientSelectionPolicy) obj;
                // List.equals is order-sensitive, so the same stagger values in another order make
                // two policies unequal.
                if (this.attemptTimeoutMs == other.attemptTimeoutMs && this.overallTimeoutMs == other.overallTimeoutMs && this.staggerMs.equals(other.staggerMs) && this.cooldownMinutes.equals(other.cooldownMinutes) && this.stableSeconds == other.stableSeconds) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over the fields in declaration order, matching the fields equals
        // compares, so equal policies get equal hashes.
        return Integer.hashCode(this.stableSeconds) + ((this.cooldownMinutes.hashCode() + ((this.staggerMs.hashCode() + ((Long.hashCode(this.overallTimeoutMs) + (Long.hashCode(this.attemptTimeoutMs) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ClientSelectionPolicy(attemptTimeoutMs=" + this.attemptTimeoutMs + ", overallTimeoutMs=" + this.overallTimeoutMs + ", staggerMs=" + this.staggerMs + ", cooldownMinutes=" + this.cooldownMinutes + ", stableSeconds=" + this.stableSeconds + ')';
    }
}
