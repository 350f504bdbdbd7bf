/*
 * Pair of a DNS url and its bootstrap string, compared and hashed by both values.
 */
package unnamed;

public final class TrafficDnsEndpoint {
    public final String bootstrap;
    public final String url;

    public TrafficDnsEndpoint(String url, String bootstrap) {
        this.url = url;
        this.bootstrap = bootstrap;
    }

    /**
     * Both fields are dereferenced here and in hashCode, so a null url or bootstrap makes these
     * methods throw NullPointerException.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TrafficDnsEndpoint) {
            TrafficDnsEndpoint trafficDnsEndpoint = (TrafficDnsEndpoint) obj;
            if (this.url.equals(trafficDnsEndpoint.url) && this.bootstrap.equals(trafficDnsEndpoint.bootstrap)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // The hash is 31 * url hash + bootstrap hash, consistent with equals on both fields.
        return this.bootstrap.hashCode() + (this.url.hashCode() * 31);
    }

    public final String toString() {
        return "TrafficDnsEndpoint(url=" + this.url + ", bootstrap=" + this.bootstrap + ")";
    }
}
