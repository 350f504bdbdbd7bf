/*
 * Wraps a Throwable as a value, so an Object result can hold either a normal value or a failure;
 * equality, hashing and text all defer to the wrapped error.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public final Throwable error;

    public Failure(Throwable error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof Failure) && this.error.equals(((Failure) other).error);
    }

    @Override
    public final int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.error + ")";
    }
}
