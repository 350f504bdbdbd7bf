/*
 * An immutable value describing a traffic routing policy: source revision and update time, actions
 * for direct, proxy and blocked traffic, domestic and remote DNS endpoints, and the geoip and
 * geosite assets. equals, hashCode and toString cover all nine fields in declaration order. Every
 * field is dereferenced directly, so each must be non-null. The class also holds two shared
 * patterns, for geo rule names and for lowercase hex hashes.
 */
package unnamed;

public final class TrafficRoutingPolicy {
    public final String sourceRevision;
    public final String lastUpdated;
    public final TrafficRouteAction direct;
    public final TrafficRouteAction proxy;
    public final TrafficRouteAction block;
    public final TrafficDnsEndpoint domesticDns;
    public final TrafficDnsEndpoint remoteDns;
    public final TrafficRoutingAsset geoip;
    public final TrafficRoutingAsset geosite;
    /**
     * The pattern accepts a "geoip:" or "geosite:" prefix followed by 1 to 64 characters from
     * lowercase letters, digits, dot, underscore and hyphen, so "geosite:cn" matches while
     * "GeoIP:cn" and "geosite:" do not.
     */
    public static final RegexMatcher GEO_PATTERN = new RegexMatcher("^(geoip|geosite):[a-z0-9._-]{1,64}$");
    /**
     * Exactly 64 lowercase hex digits, the length of a hex-encoded SHA-256 digest; uppercase hex
     * is rejected.
     */
    public static final RegexMatcher HASH_PATTERN = new RegexMatcher("^[0-9a-f]{64}$");

    public TrafficRoutingPolicy(String sourceRevision, String lastUpdated, TrafficRouteAction direct, TrafficRouteAction proxy, TrafficRouteAction block, TrafficDnsEndpoint domesticDns, TrafficDnsEndpoint remoteDns, TrafficRoutingAsset geoip, TrafficRoutingAsset geosite) {
        this.sourceRevision = sourceRevision;
        this.lastUpdated = lastUpdated;
        this.direct = direct;
        this.proxy = proxy;
        this.block = block;
        this.domesticDns = domesticDns;
        this.remoteDns = remoteDns;
        this.geoip = geoip;
        this.geosite = geosite;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrafficRoutingPolicy)) {
            return false;
        }
        TrafficRoutingPolicy other = (TrafficRoutingPolicy) obj;
        // Fields are compared in declaration order, and the first mismatch returns false, so later
        // fields are never examined.
        if (!sourceRevision.equals(other.sourceRevision)) {
            return false;
        }
        if (!lastUpdated.equals(other.lastUpdated)) {
            return false;
        }
        if (!direct.equals(other.direct)) {
            return false;
        }
        if (!proxy.equals(other.proxy)) {
            return false;
        }
        if (!block.equals(other.block)) {
            return false;
        }
        if (!domesticDns.equals(other.domesticDns)) {
            return false;
        }
        if (!remoteDns.equals(other.remoteDns)) {
            return false;
        }
        if (!geoip.equals(other.geoip)) {
            return false;
        }
        return geosite.equals(other.geosite);
    }

    public final int hashCode() {
        // Each field's hash is folded in with multiplier 31 in the order equals uses, so equal
        // policies hash alike; int overflow wraps.
        int result = sourceRevision.hashCode();
        result = result * 31 + lastUpdated.hashCode();
        result = result * 31 + direct.hashCode();
        result = result * 31 + proxy.hashCode();
        result = result * 31 + block.hashCode();
        result = result * 31 + domesticDns.hashCode();
        result = result * 31 + remoteDns.hashCode();
        result = result * 31 + geoip.hashCode();
        result = result * 31 + geosite.hashCode();
        return result;
    }

    public final String toString() {
        return "TrafficRoutingPolicy(sourceRevision=" + sourceRevision + ", lastUpdated=" + lastUpdated + ", direct=" + direct + ", proxy=" + proxy + ", block=" + block + ", domesticDns=" + domesticDns + ", remoteDns=" + remoteDns + ", geoip=" + geoip + ", geosite=" + geosite + ")";
    }
}
