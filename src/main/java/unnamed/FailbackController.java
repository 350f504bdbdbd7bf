/*
 * Holds failback tuning limits and the current HealthSnapshot, and replaces the snapshot as the
 * active route changes. The constructor checks that successCount, probeSpacing and reserveDwell
 * are within range. switchRoute, setReserveSince and restoreState then install new snapshots, and
 * getState reads the current one. All of these synchronize on the controller, so a reader never
 * sees a replacement of state half done.
 */
package unnamed;

public final class FailbackController {
    public final int successCount;
    public final long probeSpacing;
    public final long reserveDwell;
    public HealthSnapshot state;

    public FailbackController(int successCount, long probeSpacing, long reserveDwell) {
        this.successCount = successCount;
        this.probeSpacing = probeSpacing;
        this.reserveDwell = reserveDwell;
        this.state = new HealthSnapshot();
        // Accepted ranges are successCount 2 to 20, probeSpacing 10000 to 3600000, and
        // reserveDwell from probeSpacing up to 86400000, all inclusive; each failure reports its
        // own code.
        if (!(2 <= successCount && successCount < 21)) {
            Preconditions.throwIllegalArgument("failback_success_count_invalid");
            throw null;
        }
        if (!(10000 <= probeSpacing && probeSpacing < 3600001)) {
            Preconditions.throwIllegalArgument("failback_probe_spacing_invalid");
            throw null;
        }
        if (!(probeSpacing <= reserveDwell && reserveDwell < 86400001)) {
            Preconditions.throwIllegalArgument("failback_reserve_dwell_invalid");
            throw null;
        }
    }

    /**
     * Only "primary" or "reserve" is accepted. Primary starts a fresh snapshot. Re-entering
     * reserve while already on it keeps the earlier reserveSinceMs instead of restamping nowMs.
     */
    public final synchronized void switchRoute(long nowMs, String role) {
        HealthSnapshot copy;
        if (!CommonUtils.setOf(new String[]{"primary", "reserve"}).contains(role)) {
            throw new IllegalArgumentException("route_role_invalid");
        }
        if (role.equals("primary")) {
            copy = new HealthSnapshot();
        } else {
            HealthSnapshot current = this.state;
            copy = HealthSnapshot.copy(current, CommonUtils.areEqual(current.activeRole, "reserve") ? this.state.reserveSinceMs : Long.valueOf(nowMs), 0, null, null, 28);
        }
        this.state = copy;
    }

    public final synchronized void setReserveSince(long sinceMs) {
        // This does nothing unless the current role is reserve, so a since time cannot be set
        // while on primary.
        if (CommonUtils.areEqual(this.state.activeRole, "reserve")) {
            this.state = HealthSnapshot.copy(this.state, null, 0, Long.valueOf(sinceMs), null, 3);
        }
    }

    public final synchronized void restoreState(HealthSnapshot healthSnapshot) {
        healthSnapshot.getClass();
        // A snapshot whose role is not primary or reserve, or whose success count is negative, is
        // rejected before anything is stored.
        if (!CommonUtils.setOf(new String[]{"primary", "reserve"}).contains(healthSnapshot.activeRole) || healthSnapshot.consecutivePrimarySuccesses < 0) {
            throw new IllegalArgumentException("recovery_state_invalid");
        }
        // A snapshot without primaryHealthySinceMs is passed through HealthSnapshot.copy before it
        // replaces state.
        if (healthSnapshot.primaryHealthySinceMs == null) {
            healthSnapshot = HealthSnapshot.copy(healthSnapshot, null, 0, null, null, 27);
        }
        this.state = healthSnapshot;
    }

    public final synchronized HealthSnapshot getState() {
        return this.state;
    }
}
