/*
 * Immutable value holder for a profile payload with its sequence number, validity instant and
 * candidate flag. It gives field-by-field equality, a matching hash and a readable toString.
 */
package unnamed;

import java.time.Instant;

public final class ConnectionProfile {
    public final String payloadJson;
    public final long sequence;
    public final Instant serviceValidUntil;
    public final boolean isCandidate;

    public ConnectionProfile(String payloadJson, long sequence, Instant serviceValidUntil, boolean isCandidate) {
        this.payloadJson = payloadJson;
        this.sequence = sequence;
        this.serviceValidUntil = serviceValidUntil;
        this.isCandidate = isCandidate;
    }

    @Override
    public final boolean equals(Object o) {
        // An identical reference returns true at once; otherwise all four fields must match, with
        // payloadJson and serviceValidUntil compared through equals, so neither may be null.
        if (this != o) {
            if (o instanceof ConnectionProfile) {
                ConnectionProfile other = (ConnectionProfile) o;
                if (payloadJson.equals(other.payloadJson) && sequence == other.sequence
                        && serviceValidUntil.equals(other.serviceValidUntil) && isCandidate == other.isCandidate) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order as ((payload*31 + seq)*31 + validUntil)*31 + flag,
        // where the flag adds 1231 for true or 1237 for false.
        int result = payloadJson.hashCode() * 31;
        result = (Long.hashCode(sequence) + result) * 31;
        result = (serviceValidUntil.hashCode() + result) * 31;
        return Boolean.hashCode(isCandidate) + result;
    }

    @Override
    public final String toString() {
        return "ConnectionProfile(payloadJson=" + payloadJson + ", sequence=" + sequence + ", serviceValidUntil="
                + serviceValidUntil + ", isCandidate=" + isCandidate + ")";
    }
}
