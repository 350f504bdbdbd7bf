/*
 * Stateless serializable marker whose shared instance is INSTANCE.
 */
package unnamed;

import java.io.Serializable;

public final class Placeholder implements Serializable {
    public static final Placeholder INSTANCE = new Placeholder();
}
