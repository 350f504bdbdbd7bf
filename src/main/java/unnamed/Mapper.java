/*
 * A single-step object transformation that serves as the mapping function of a MappedIterable.
 */
package unnamed;

public interface Mapper {
    Object apply(Object value);
}
