/*
 * Holds a routing asset's url, SHA-256 string and byte count, with equals, hashCode and toString
 * computed field by field. The constructor takes byteCount first, unlike the field order, so
 * positional callers must follow the constructor.
 */
package unnamed;

public final class TrafficRoutingAsset {
    public final String url;
    public final String sha256;
    public final int byteCount;

    public TrafficRoutingAsset(int byteCount, String url, String sha256) {
        this.url = url;
        this.sha256 = sha256;
        this.byteCount = byteCount;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrafficRoutingAsset)) {
            return false;
        }
        TrafficRoutingAsset other = (TrafficRoutingAsset) obj;
        // url and sha256 are dereferenced directly, so both must be non-null, or equals and
        // hashCode throw NullPointerException.
        if (!url.equals(other.url)) {
            return false;
        }
        if (!sha256.equals(other.sha256)) {
            return false;
        }
        return byteCount == other.byteCount;
    }

    public final int hashCode() {
        // Folds url, sha256 and byteCount with multiplier 31 in the same order equals checks them;
        // int overflow wraps.
        int result = url.hashCode();
        result = result * 31 + sha256.hashCode();
        result = result * 31 + Integer.hashCode(byteCount);
        return result;
    }

    public final String toString() {
        return "TrafficRoutingAsset(url=" + url + ", sha256=" + sha256 + ", byteCount=" + byteCount + ")";
    }
}
