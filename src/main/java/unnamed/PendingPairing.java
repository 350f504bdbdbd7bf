package unnamed;

import java.time.Instant;

/**
 * Immutable pairing record. activationSecret is the only field allowed to be null. equals and
 * hashCode handle it with a null check, while every other field is dereferenced directly.
 */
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

    public PendingPairing(String str, String str2, String str3, String str4, String str5, Instant instant, String str6, String str7, String str8, String str9) {
        this.pairingKey = str;
        this.localSecret = str2;
        this.idempotencyKey = str3;
        this.displayCode = str4;
        this.visualFingerprint = str5;
        this.expiresAt = instant;
        this.telegramStartParameter = str6;
        this.activationSecret = str7;
        this.preparationStatus = str8;
        this.preparationStage = str9;
    }

    /**
     * Only expiresAt, activationSecret, preparationStatus and preparationStage can change, and the
     * rest are always copied. Each mask bit is 1 shifted by the field's constructor position: 32,
     * 128, 256 and 512. A set bit keeps the source value and a clear bit takes the argument. Mask
     * 128 replaces expiry, status and stage but keeps the secret.
     */
    public static PendingPairing copy(PendingPairing pendingPairing, Instant instant, String str, String str2, String str3, int i) {
        String str4 = pendingPairing.pairingKey;
        String str5 = pendingPairing.localSecret;
        String str6 = pendingPairing.idempotencyKey;
        String str7 = pendingPairing.displayCode;
        String str8 = pendingPairing.visualFingerprint;
        Instant instant2 = instant;
        if ((i & 32) != 0) {
            instant2 = pendingPairing.expiresAt;
        }
        String str9 = pendingPairing.telegramStartParameter;
        String str10 = str;
        if ((i & 128) != 0) {
            str10 = pendingPairing.activationSecret;
        }
        if ((i & 256) != 0) {
            str2 = pendingPairing.preparationStatus;
        }
        if ((i & 512) != 0) {
            str3 = pendingPairing.preparationStage;
        }
        // expiresAt must be non-null. A null fails here, before construction.
        instant2.getClass();
        return new PendingPairing(str4, str5, str6, str7, str8, instant2, str9, str10, str2, str3);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PendingPairing) {
                PendingPairing pendingPairing = (PendingPairing) obj;
                if (this.pairingKey.equals(pendingPairing.pairingKey) && this.localSecret.equals(pendingPairing.localSecret) && this.idempotencyKey.equals(pendingPairing.idempotencyKey) && this.displayCode.equals(pendingPairing.displayCode) && this.visualFingerprint.equals(pendingPairing.visualFingerprint) && this.expiresAt.equals(pendingPairing.expiresAt) && this.telegramStartParameter.equals(pendingPairing.telegramStartParameter) && CommonUtils.areEqual(this.activationSecret, pendingPairing.activationSecret) && this.preparationStatus.equals(pendingPairing.preparationStatus) && this.preparationStage.equals(pendingPairing.preparationStage)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.pairingKey.hashCode() * 31;
        int hashCode2 = ConnectionUtils.combineHash(this.localSecret, hashCode, 31);
        int hashCode3 = ConnectionUtils.combineHash(this.idempotencyKey, hashCode2, 31);
        int hashCode4 = ConnectionUtils.combineHash(this.displayCode, hashCode3, 31);
        int hashCode5 = ConnectionUtils.combineHash(this.visualFingerprint, hashCode4, 31);
        int hashCode7 = (this.expiresAt.hashCode() + hashCode5) * 31;
        int hashCode8 = ConnectionUtils.combineHash(this.telegramStartParameter, hashCode7, 31);
        String str6 = this.activationSecret;
        int hashCode9 = (hashCode8 + (str6 == null ? 0 : str6.hashCode())) * 31;
        int hashCode10 = ConnectionUtils.combineHash(this.preparationStatus, hashCode9, 31);
        return this.preparationStage.hashCode() + hashCode10;
    }

    @Override
    public final String toString() {
        return "PendingPairing(pairingKey=" + this.pairingKey + ", localSecret=" + this.localSecret + ", idempotencyKey=" + this.idempotencyKey + ", displayCode=" + this.displayCode
                + ", visualFingerprint=" + this.visualFingerprint + ", expiresAt=" + this.expiresAt + ", telegramStartParameter=" + this.telegramStartParameter
                + ", activationSecret=" + this.activationSecret + ", preparationStatus=" + this.preparationStatus + ", preparationStage=" + this.preparationStage + ")";
    }
}
