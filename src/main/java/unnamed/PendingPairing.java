/*
 * Immutable value for a pairing in progress: keys and secrets, a display code and visual
 * fingerprint, an expiry Instant, a start parameter, an optional activationSecret, and a
 * preparation status and stage. copy yields a variant in which only the expiry, the activation
 * secret and the preparation fields can change. equals and hashCode dereference every field except
 * activationSecret, so the other fields are expected to be non-null.
 */
package unnamed;

import java.time.Instant;

public final class PendingPairing {
    public final String pairingKey;
    public final String localSecret;
    public final String idempotencyKey;
    public final String displayCode;
    public final String visualFingerprint;
    public final Instant expiresAt;
    public final String telegramStartParameter;
    public final String activationSecret;
    public final String preparationStatus;
    public final String preparationStage;

    public PendingPairing(String pairingKey, String localSecret, String idempotencyKey, String displayCode, String visualFingerprint, Instant expiresAt, String telegramStartParameter, String activationSecret, String preparationStatus, String preparationStage) {
        this.pairingKey = pairingKey;
        this.localSecret = localSecret;
        this.idempotencyKey = idempotencyKey;
        this.displayCode = displayCode;
        this.visualFingerprint = visualFingerprint;
        this.expiresAt = expiresAt;
        this.telegramStartParameter = telegramStartParameter;
        this.activationSecret = activationSecret;
        this.preparationStatus = preparationStatus;
        this.preparationStage = preparationStage;
    }

    /**
     * Mask bits 32, 128, 256 and 512 take expiresAt, activationSecret, preparationStatus and
     * preparationStage from source instead of from the arguments. The six other fields always come
     * from source. For example, mask 32|128 with a new status and stage keeps the expiry and the
     * secret but updates the preparation fields.
     */
    public static PendingPairing copy(PendingPairing source, Instant expiresAt, String activationSecret, String preparationStatus, String preparationStage, int mask) {
        if ((mask & 32) != 0) {
            expiresAt = source.expiresAt;
        }
        if ((mask & 128) != 0) {
            activationSecret = source.activationSecret;
        }
        if ((mask & 256) != 0) {
            preparationStatus = source.preparationStatus;
        }
        if ((mask & 512) != 0) {
            preparationStage = source.preparationStage;
        }
        // Throws NullPointerException if the chosen expiry is null, for example when a null
        // argument is passed with bit 32 clear.
        expiresAt.getClass();
        return new PendingPairing(source.pairingKey, source.localSecret, source.idempotencyKey, source.displayCode, source.visualFingerprint, expiresAt, source.telegramStartParameter, activationSecret, preparationStatus, preparationStage);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PendingPairing) {
                PendingPairing other = (PendingPairing) obj;
                // activationSecret goes through CommonUtils.areEqual, while every other field
                // calls equals directly. So if one of those fields is null on this object, the
                // call throws instead of returning false.
                if (this.pairingKey.equals(other.pairingKey) && this.localSecret.equals(other.localSecret) && this.idempotencyKey.equals(other.idempotencyKey) && this.displayCode.equals(other.displayCode) && this.visualFingerprint.equals(other.visualFingerprint) && this.expiresAt.equals(other.expiresAt) && this.telegramStartParameter.equals(other.telegramStartParameter) && CommonUtils.areEqual(this.activationSecret, other.activationSecret) && this.preparationStatus.equals(other.preparationStatus) && this.preparationStage.equals(other.preparationStage)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals with multiplier 31, mostly through
        // ConnectionUtils.combineHash. A null activationSecret contributes 0, and the last field
        // is added without a final multiply.
        int hashCode = this.pairingKey.hashCode() * 31;
        int hashCode2 = ConnectionUtils.combineHash(this.localSecret, hashCode, 31);
        int hashCode3 = ConnectionUtils.combineHash(this.idempotencyKey, hashCode2, 31);
        int hashCode4 = ConnectionUtils.combineHash(this.displayCode, hashCode3, 31);
        int hashCode5 = ConnectionUtils.combineHash(this.visualFingerprint, hashCode4, 31);
        int hashCode7 = (this.expiresAt.hashCode() + hashCode5) * 31;
        int hashCode8 = ConnectionUtils.combineHash(this.telegramStartParameter, hashCode7, 31);
        String activationSecret = this.activationSecret;
        int hashCode9 = (hashCode8 + (activationSecret == null ? 0 : activationSecret.hashCode())) * 31;
        int hashCode10 = ConnectionUtils.combineHash(this.preparationStatus, hashCode9, 31);
        return this.preparationStage.hashCode() + hashCode10;
    }

    @Override
    public final String toString() {
        // Lists all ten fields in declaration order.
        return "PendingPairing(pairingKey=" + this.pairingKey + ", localSecret=" + this.localSecret + ", idempotencyKey=" + this.idempotencyKey + ", displayCode=" + this.displayCode
                + ", visualFingerprint=" + this.visualFingerprint + ", expiresAt=" + this.expiresAt + ", telegramStartParameter=" + this.telegramStartParameter
                + ", activationSecret=" + this.activationSecret + ", preparationStatus=" + this.preparationStatus + ", preparationStage=" + this.preparationStage + ")";
    }
}
