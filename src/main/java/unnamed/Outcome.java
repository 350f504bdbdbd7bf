/*
 * Immutable pair of a nullable winner string and a set of failed entries, with equality, hash and
 * text built from both fields.
 */
package unnamed;

import java.util.Set;

public final class Outcome {
    public final Set failed;
    public final String winner;

    public Outcome(String winner, Set failed) {
        this.winner = winner;
        this.failed = failed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // winner is compared with CommonUtils.areEqual, but failed must be non-null because
            // equals is called on it directly.
            return (obj instanceof Outcome) && CommonUtils.areEqual(this.winner, ((Outcome) obj).winner) && this.failed.equals(((Outcome) obj).failed);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String winner = this.winner;
        // A null winner adds 0, so the hash is then just failed's hash.
        return this.failed.hashCode() + ((winner == null ? 0 : winner.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "Outcome(winner=" + this.winner + ", failed=" + this.failed + ")";
    }
}
