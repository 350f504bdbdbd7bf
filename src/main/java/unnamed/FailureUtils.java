/*
 * Returns the error held by a Failure, or null for any other value, including null.
 */
package unnamed;

import java.io.Serializable;

public abstract class FailureUtils implements Serializable {
    public static final Throwable exceptionOrNull(Object value) {
        if (value instanceof Failure) {
            return ((Failure) value).error;
        }
        return null;
    }
}
