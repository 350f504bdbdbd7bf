/*
 * An immutable value of four parts. safety and subscription must be non-null because equals and
 * hashCode dereference them, while diagnosticCode and pairing may be null and are compared
 * null-safely, and hashCode uses the same four fields as equals. copy derives a new snapshot from
 * an existing one by mixing its values with the replacements it is given.
 */
package unnamed;

public final class Snapshot {
    public final ClientSafetyState safety;
    public final SubscriptionSummary subscription;
    public final String diagnosticCode;
    public final PairingView pairing;

    public Snapshot(ClientSafetyState safety, SubscriptionSummary subscription, String diagnosticCode, PairingView pairing) {
        this.safety = safety;
        this.subscription = subscription;
        this.diagnosticCode = diagnosticCode;
        this.pairing = pairing;
    }

    // Each set bit in mask keeps the corresponding value from the given snapshot
    public static Snapshot copy(Snapshot snapshot, ClientSafetyState safety, SubscriptionSummary subscription, String diagnosticCode, PairingView pairing, int mask) {
        ClientSafetyState newSafety = (mask & 1) != 0 ? snapshot.safety : safety;
        SubscriptionSummary newSubscription = (mask & 2) != 0 ? snapshot.subscription : subscription;
        String newDiagnosticCode = (mask & 4) != 0 ? snapshot.diagnosticCode : diagnosticCode;
        PairingView newPairing = (mask & 8) != 0 ? snapshot.pairing : pairing;
        snapshot.getClass();
        return new Snapshot(newSafety, newSubscription, newDiagnosticCode, newPairing);
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Snapshot) {
                Snapshot that = (Snapshot) other;
                if (safety.equals(that.safety) && subscription.equals(that.subscription)
                        && Strings.areEqual(diagnosticCode, that.diagnosticCode)
                        && Strings.areEqual(pairing, that.pairing)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 before adding the next field, so equal snapshots hash alike
        // and a null field adds 0.
        int hash = safety.hashCode() * 31;
        int hash1 = (subscription.hashCode() + hash) * 31;
        String code = this.diagnosticCode;
        int hash2 = (hash1 + (code == null ? 0 : code.hashCode())) * 31;
        PairingView pairingView = this.pairing;
        return hash2 + (pairingView != null ? pairingView.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Snapshot(safety=" + safety + ", subscription=" + subscription + ", diagnosticCode=" + diagnosticCode + ", pairing=" + pairing + ")";
    }
}
