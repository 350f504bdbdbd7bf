/*
 * Single-method supplier that returns an untyped value on each call.
 */
package unnamed;

public interface ValueProvider {
   Object get();
}
