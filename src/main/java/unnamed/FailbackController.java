package unnamed;

public final class FailbackController {
    public final int successCount;
    public final long probeSpacing;
    public final long reserveDwell;
    public HealthSnapshot state;

    /**
     * Ranges are inclusive: successCount 2 to 20, probeSpacing 10000 to 3600000, and reserveDwell
     * from probeSpacing up to 86400000. An out-of-range value fails construction.
     */
    public FailbackController(int i, long j, long j2) {
        this.successCount = i;
        this.probeSpacing = j;
        this.reserveDwell = j2;
        this.state = new HealthSnapshot();
        if (!(2 <= i && i < 21)) {
            Preconditions.throwIllegalArgument("failback_success_count_invalid");
            throw null;
        }
        if (!(10000 <= j && j < 3600001)) {
            Preconditions.throwIllegalArgument("failback_probe_spacing_invalid");
            throw null;
        }
        if (!(j <= j2 && j2 < 86400001)) {
            Preconditions.throwIllegalArgument("failback_reserve_dwell_invalid");
            throw null;
        }
    }

    /**
     * Only "primary" or "reserve" is accepted. Primary starts a fresh snapshot. Re-entering
     * reserve while already on it keeps the earlier reserveSinceMs instead of restamping j.
     */
    public final synchronized void switchRoute(long j, String str) {
        HealthSnapshot copy;
        if (!CommonUtils.setOf(new String[]{"primary", "reserve"}).contains(str)) {
            throw new IllegalArgumentException("route_role_invalid");
        }
        if (str.equals("primary")) {
            copy = new HealthSnapshot();
        } else {
            HealthSnapshot current = this.state;
            copy = HealthSnapshot.copy(current, CommonUtils.areEqual(current.activeRole, "reserve") ? this.state.reserveSinceMs : Long.valueOf(j), 0, null, null, 28);
        }
        this.state = copy;
    }

    /**
     * Ignored unless the active role is reserve.
     */
    public final synchronized void setReserveSince(long j) {
        if (CommonUtils.areEqual(this.state.activeRole, "reserve")) {
            this.state = HealthSnapshot.copy(this.state, null, 0, Long.valueOf(j), null, 3);
        }
    }

    /**
     * Rejects an unknown role or a negative success count before replacing state.
     */
    public final synchronized void restoreState(HealthSnapshot healthSnapshot) {
        healthSnapshot.getClass();
        if (!CommonUtils.setOf(new String[]{"primary", "reserve"}).contains(healthSnapshot.activeRole) || healthSnapshot.consecutivePrimarySuccesses < 0) {
            throw new IllegalArgumentException("recovery_state_invalid");
        }
        if (healthSnapshot.primaryHealthySinceMs == null) {
            healthSnapshot = HealthSnapshot.copy(healthSnapshot, null, 0, null, null, 27);
        }
        this.state = healthSnapshot;
    }

    public final synchronized HealthSnapshot getState() {
        return this.state;
    }
}
