/*
 * Immutable value holding one pairing session's status, display codes, expiry, start parameter and
 * preparation stage. It offers value-based equality, hashing and a readable string form. Only
 * status is null-checked at construction.
 */
package unnamed;

import java.time.Instant;

public final class PairingView {
   public PairingView(String status, String displayCode, String visualFingerprint, Instant expiresAt, String telegramStartParameter, String preparationStage) {
      status.getClass();
      this.status = status;
      this.displayCode = displayCode;
      this.visualFingerprint = visualFingerprint;
      this.expiresAt = expiresAt;
      this.telegramStartParameter = telegramStartParameter;
      this.preparationStage = preparationStage;
   }

   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof PairingView) {
            PairingView var2 = (PairingView)other;
            // Fields are compared in declaration order. The five fields after status are
            // dereferenced, so they are expected to be non-null both here and in hashCode.
            if (Strings.areEqual(this.status, var2.status) && this.displayCode.equals(var2.displayCode) && this.visualFingerprint.equals(var2.visualFingerprint) && this.expiresAt.equals(var2.expiresAt) && this.telegramStartParameter.equals(var2.telegramStartParameter) && this.preparationStage.equals(var2.preparationStage)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * Folds the six hashes from left to right with multiplier 31 over the same fields that equals
    * compares, so equal views hash alike. For two fields a and b the result would be
    * 31·hash(a)+hash(b).
    */
   public int hashCode() {
      int var1 = this.status.hashCode();
      var1 = var1 * 31 + this.displayCode.hashCode();
      var1 = var1 * 31 + this.visualFingerprint.hashCode();
      var1 = var1 * 31 + this.expiresAt.hashCode();
      var1 = var1 * 31 + this.telegramStartParameter.hashCode();
      return var1 * 31 + this.preparationStage.hashCode();
   }

   public String toString() {
      return "PairingView(status=" + this.status + ", displayCode=" + this.displayCode + ", visualFingerprint=" + this.visualFingerprint + ", expiresAt=" + this.expiresAt + ", telegramStartParameter=" + this.telegramStartParameter + ", preparationStage=" + this.preparationStage + ')';
   }

   public final String status;
   public final String displayCode;
   public final String visualFingerprint;
   public final Instant expiresAt;
   public final String telegramStartParameter;
   public final String preparationStage;
}
