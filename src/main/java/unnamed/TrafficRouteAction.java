/*
 * Holds the IP list and the domain list for one traffic routing action, compared and hashed by
 * list contents.
 */
package unnamed;

import java.util.List;

public final class TrafficRouteAction {
    public final List domains;
    public final List ips;

    /**
     * The parameters come ips first, then domains; both lists are stored as given, so later
     * changes to them change equals and hashCode results.
     */
    public TrafficRouteAction(List ips, List domains) {
        this.ips = ips;
        this.domains = domains;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TrafficRouteAction) {
            TrafficRouteAction trafficRouteAction = (TrafficRouteAction) obj;
            // List equality is element by element and order-sensitive, so the same entries in
            // another order are unequal.
            if (this.ips.equals(trafficRouteAction.ips) && this.domains.equals(trafficRouteAction.domains)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        return this.domains.hashCode() + (this.ips.hashCode() * 31);
    }

    public final String toString() {
        return "TrafficRouteAction(ip=" + this.ips + ", domain=" + this.domains + ")";
    }
}
