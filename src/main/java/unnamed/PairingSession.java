/*
 * Immutable value holding a pairing key, a display code, a visual fingerprint, an expiry instant
 * and a telegramStartParameter. equals and hashCode cover all five fields and call methods on them
 * directly, so each field is expected to be non-null.
 */
package unnamed;

import java.time.Instant;

public final class PairingSession {
    public final String displayCode;
    public final Instant expiresAt;
    public final String pairingKey;
    public final String telegramStartParameter;
    public final String visualFingerprint;

    public PairingSession(String pairingKey, String displayCode, String visualFingerprint, Instant expiresAt, String telegramStartParameter) {
        this.pairingKey = pairingKey;
        this.displayCode = displayCode;
        this.visualFingerprint = visualFingerprint;
        this.expiresAt = expiresAt;
        this.telegramStartParameter = telegramStartParameter;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PairingSession)) {
            return false;
        }
        PairingSession pairingSession = (PairingSession) obj;
        // Two sessions are equal only when all five fields are equal, expiry included.
        if (this.pairingKey.equals(pairingSession.pairingKey) && this.displayCode.equals(pairingSession.displayCode) && this.visualFingerprint.equals(pairingSession.visualFingerprint) && this.expiresAt.equals(pairingSession.expiresAt) && this.telegramStartParameter.equals(pairingSession.telegramStartParameter)) {
            return true;
        }
        return false;
    }

    /**
     * Folds in the fields in the same order equals checks them, with 31 as the multiplier at each
     * step.
     */
    public int hashCode() {
        int hash = this.pairingKey.hashCode() * 31;
        hash = ConnectionUtils.combineHash(this.displayCode, hash, 31);
        hash = ConnectionUtils.combineHash(this.visualFingerprint, hash, 31);
        return ((this.expiresAt.hashCode() + hash) * 31) + this.telegramStartParameter.hashCode();
    }

    public String toString() {
        return "PairingSession(pairingKey=" + this.pairingKey + ", displayCode=" + this.displayCode + ", visualFingerprint=" + this.visualFingerprint + ", expiresAt=" + this.expiresAt + ", telegramStartParameter=" + this.telegramStartParameter + ")";
    }
}
