/*
 * Immutable description of one selectable route: key, label, latency in milliseconds, policy rank,
 * role and an optional country code. It is compared and hashed by all six fields.
 */
package unnamed;

public final class RouteChoice {
   public final String key;
   public final String label;
   public final int latencyMs;
   public final int policyRank;
   public final String role;
   public final String countryCode;

   public RouteChoice(String key, String label, int latencyMs, int policyRank, String role, String countryCode) {
      this.key = key;
      this.label = label;
      this.latencyMs = latencyMs;
      this.policyRank = policyRank;
      this.role = role;
      this.countryCode = countryCode;
   }

   public boolean equals(Object other) {
      if (this != other) {
         if (other instanceof RouteChoice) {
            RouteChoice var2 = (RouteChoice)other;
            // countryCode is the one field allowed to be null, so it goes through
            // Strings.areEqual. The other string fields are dereferenced, and the two ints are
            // compared with ==.
            if (this.key.equals(var2.key) && this.label.equals(var2.label) && this.latencyMs == var2.latencyMs && this.policyRank == var2.policyRank && this.role.equals(var2.role) && Strings.areEqual(this.countryCode, var2.countryCode)) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public int hashCode() {
      int var1 = this.key.hashCode();
      var1 = var1 * 31 + this.label.hashCode();
      var1 = var1 * 31 + Integer.hashCode(this.latencyMs);
      var1 = var1 * 31 + Integer.hashCode(this.policyRank);
      var1 = var1 * 31 + this.role.hashCode();
      // A null countryCode contributes 0, which fits equals treating two null codes as equal. The
      // running value is still multiplied by 31 before that term is added, as for every other
      // field.
      int var2 = var1 * 31;
      int var10000;
      if (this.countryCode == null) {
         var10000 = 0;
      } else {
         var10000 = this.countryCode.hashCode();
      }

      return var2 + var10000;
   }

   public String toString() {
      return "RouteChoice(key=" + this.key + ", label=" + this.label + ", latencyMs=" + this.latencyMs + ", policyRank=" + this.policyRank + ", role=" + this.role + ", countryCode=" + this.countryCode + ')';
   }
}
