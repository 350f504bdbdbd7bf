/*
 * Holds a subscription's state as an immutable value: whether it is activated, when service
 * expires, the route mode, a profile sequence number and whether the kill switch is on. copy
 * builds a changed version from an existing summary. Equality, hashing and text cover all five
 * fields, so two summaries holding the same values compare equal.
 */
package unnamed;

import java.time.Instant;

public final class SubscriptionSummary {
    public final boolean isActivated;
    public final Instant serviceValidUntil;
    public final String routeMode;
    public final long profileSequence;
    public final boolean killSwitchEnabled;

    public SubscriptionSummary(boolean isActivated, Instant serviceValidUntil, String routeMode, long profileSequence, boolean killSwitchEnabled) {
        this.isActivated = isActivated;
        this.serviceValidUntil = serviceValidUntil;
        this.routeMode = routeMode;
        this.profileSequence = profileSequence;
        this.killSwitchEnabled = killSwitchEnabled;
    }

    // isActivated is always taken from the source
    public static SubscriptionSummary copy(SubscriptionSummary source, Instant serviceValidUntil, String routeMode, long profileSequence, boolean killSwitchEnabled, int mask) {
        // Each set mask bit discards the matching argument and keeps the source's value: 2 for
        // serviceValidUntil, 4 for routeMode, 8 for profileSequence and 16 for killSwitchEnabled.
        // For example, mask 6 keeps the source's expiry and route mode, so only profileSequence
        // and killSwitchEnabled come from the arguments.
        if ((mask & 2) != 0) {
            serviceValidUntil = source.serviceValidUntil;
        }
        if ((mask & 4) != 0) {
            routeMode = source.routeMode;
        }
        if ((mask & 8) != 0) {
            profileSequence = source.profileSequence;
        }
        if ((mask & 16) != 0) {
            killSwitchEnabled = source.killSwitchEnabled;
        }
        return new SubscriptionSummary(source.isActivated, serviceValidUntil, routeMode, profileSequence, killSwitchEnabled);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SubscriptionSummary)) {
            return false;
        }
        SubscriptionSummary subscriptionSummary = (SubscriptionSummary) other;
        return this.isActivated == subscriptionSummary.isActivated && CommonUtils.areEqual(this.serviceValidUntil, subscriptionSummary.serviceValidUntil) && CommonUtils.areEqual(this.routeMode, subscriptionSummary.routeMode) && this.profileSequence == subscriptionSummary.profileSequence && this.killSwitchEnabled == subscriptionSummary.killSwitchEnabled;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31; a null expiry contributes
        // 0, and routeMode is folded in through ConnectionUtils.combineHash.
        int iHashCode = Boolean.hashCode(this.isActivated) * 31;
        Instant instant = this.serviceValidUntil;
        return ((ConnectionUtils.combineHash(this.routeMode, (iHashCode + (instant == null ? 0 : instant.hashCode())) * 31, 31) + Long.hashCode(this.profileSequence)) * 31) + Boolean.hashCode(this.killSwitchEnabled);
    }

    @Override
    public final String toString() {
        return "SubscriptionSummary(isActivated=" + this.isActivated + ", serviceValidUntil=" + this.serviceValidUntil + ", routeMode=" + this.routeMode + ", profileSequence=" + this.profileSequence + ", killSwitchEnabled=" + this.killSwitchEnabled + ")";
    }
}
