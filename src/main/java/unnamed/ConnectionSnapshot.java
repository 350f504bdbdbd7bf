/*
 * Immutable value holding one moment of connection state: a generation counter, whether a
 * connection is wanted and protection engaged, the tunnel phase, an optional network handle, retry
 * and health-failure counters and two optional timestamps. New states come from copy, whose
 * bitmask chooses which fields are taken from the old snapshot and which from the arguments.
 * equals, hashCode and toString all cover the same nine fields, so two snapshots holding the same
 * values compare equal and hash alike.
 */
package unnamed;

public final class ConnectionSnapshot {
    public final long generation;
    public final boolean desiredConnected;
    public final boolean protectionEngaged;
    /**
     * The only field the constructor null-checks: getClass throws NullPointerException for a null
     * phase, so hashCode and toString use it without a check.
     */
    public final TunnelState phase;
    /**
     * Null when no network is recorded; equals compares it by value and hashCode counts null as 0,
     * the same as for the two other Long fields.
     */
    public final Long networkHandle;
    public final int retryAttempt;
    public final Long executeAtMs;
    public final Long lastFullFlowAtMs;
    public final int consecutiveHealthFailures;

    public ConnectionSnapshot(long generation, boolean desiredConnected, boolean protectionEngaged, TunnelState tunnelState, Long networkHandle, int retryAttempt, Long executeAtMs, Long lastFullFlowAtMs, int consecutiveHealthFailures) {
        tunnelState.getClass();
        this.generation = generation;
        this.desiredConnected = desiredConnected;
        this.protectionEngaged = protectionEngaged;
        this.phase = tunnelState;
        this.networkHandle = networkHandle;
        this.retryAttempt = retryAttempt;
        this.executeAtMs = executeAtMs;
        this.lastFullFlowAtMs = lastFullFlowAtMs;
        this.consecutiveHealthFailures = consecutiveHealthFailures;
    }

    // Each set bit of mask keeps the snapshot's own value for that field; desiredConnected is reset unless kept.
    public static ConnectionSnapshot copy(ConnectionSnapshot connectionSnapshot, long generation, boolean protectionEngaged, TunnelState tunnelState, Long networkHandle, int retryAttempt, Long executeAtMs, Long lastFullFlowAtMs, int consecutiveHealthFailures, int mask) {
        // Example: mask 8|32 = 40 keeps the old phase and retryAttempt, sets desiredConnected to
        // false and takes the six other fields from the arguments.
        long newGeneration = (mask & 1) != 0 ? connectionSnapshot.generation : generation;
        // There is no desiredConnected argument, so a clear bit 2 always yields false; to keep a
        // wanted connection the mask must include 2.
        boolean newDesiredConnected = (mask & 2) != 0 ? connectionSnapshot.desiredConnected : false;
        boolean newProtectionEngaged = (mask & 4) != 0 ? connectionSnapshot.protectionEngaged : protectionEngaged;
        TunnelState tunnelState2 = (mask & 8) != 0 ? connectionSnapshot.phase : tunnelState;
        Long newNetworkHandle = (mask & 16) != 0 ? connectionSnapshot.networkHandle : networkHandle;
        int newRetryAttempt = (mask & 32) != 0 ? connectionSnapshot.retryAttempt : retryAttempt;
        Long newExecuteAtMs = (mask & 64) != 0 ? connectionSnapshot.executeAtMs : executeAtMs;
        Long newLastFullFlowAtMs = (mask & 128) != 0 ? connectionSnapshot.lastFullFlowAtMs : lastFullFlowAtMs;
        int newConsecutiveHealthFailures = (mask & 256) != 0 ? connectionSnapshot.consecutiveHealthFailures : consecutiveHealthFailures;
        // A null source is rejected here even when mask is 0 and no field was read from it; with
        // any bit set it has already failed above.
        connectionSnapshot.getClass();
        // A null phase argument is tolerated only when bit 8 takes the phase from the source.
        tunnelState2.getClass();
        return new ConnectionSnapshot(newGeneration, newDesiredConnected, newProtectionEngaged, tunnelState2, newNetworkHandle, newRetryAttempt, newExecuteAtMs, newLastFullFlowAtMs, newConsecutiveHealthFailures);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionSnapshot)) {
            return false;
        }
        ConnectionSnapshot connectionSnapshot = (ConnectionSnapshot) obj;
        if (this.generation != connectionSnapshot.generation) {
            return false;
        }
        if (this.desiredConnected != connectionSnapshot.desiredConnected) {
            return false;
        }
        if (this.protectionEngaged != connectionSnapshot.protectionEngaged) {
            return false;
        }
        if (this.phase != connectionSnapshot.phase) {
            return false;
        }
        if (!CommonUtils.areEqual(this.networkHandle, connectionSnapshot.networkHandle)) {
            return false;
        }
        if (this.retryAttempt != connectionSnapshot.retryAttempt) {
            return false;
        }
        if (!CommonUtils.areEqual(this.executeAtMs, connectionSnapshot.executeAtMs)) {
            return false;
        }
        if (!CommonUtils.areEqual(this.lastFullFlowAtMs, connectionSnapshot.lastFullFlowAtMs)) {
            return false;
        }
        if (this.consecutiveHealthFailures != connectionSnapshot.consecutiveHealthFailures) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds generation, desiredConnected, protectionEngaged, phase, networkHandle,
        // retryAttempt, executeAtMs, lastFullFlowAtMs and consecutiveHealthFailures in that order,
        // multiplying by 31 at each step.
        int result = (this.phase.hashCode() + ((Boolean.hashCode(this.protectionEngaged) + ((Boolean.hashCode(this.desiredConnected) + (Long.hashCode(this.generation) * 31)) * 31)) * 31)) * 31;
        Long l = this.networkHandle;
        int result2 = (Integer.hashCode(this.retryAttempt) + ((result + (l == null ? 0 : l.hashCode())) * 31)) * 31;
        Long l2 = this.executeAtMs;
        int result3 = (result2 + (l2 == null ? 0 : l2.hashCode())) * 31;
        Long l3 = this.lastFullFlowAtMs;
        return Integer.hashCode(this.consecutiveHealthFailures) + ((result3 + (l3 != null ? l3.hashCode() : 0)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Snapshot(generation=");
        sb.append(this.generation);
        sb.append(", desiredConnected=");
        sb.append(this.desiredConnected);
        sb.append(", protectionEngaged=");
        sb.append(this.protectionEngaged);
        sb.append(", phase=");
        sb.append(this.phase);
        sb.append(", networkHandle=");
        sb.append(this.networkHandle);
        sb.append(", retryAttempt=");
        sb.append(this.retryAttempt);
        sb.append(", executeAtMs=");
        sb.append(this.executeAtMs);
        sb.append(", lastFullFlowAtMs=");
        sb.append(this.lastFullFlowAtMs);
        sb.append(", consecutiveHealthFailures=");
        sb.append(this.consecutiveHealthFailures);
        sb.append(")");
        return sb.toString();
    }
}
