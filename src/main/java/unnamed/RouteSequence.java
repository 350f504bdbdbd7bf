/*
 * Sequence over a mapped iterable of routes. Iteration goes through a ReadOnlyIterator built on
 * this object, and take returns this same instance.
 */
package unnamed;

import java.util.Iterator;

public final class RouteSequence implements ElementSequence, TakeableResource {
    public final MappedIterable routes;

    public RouteSequence(MappedIterable mappedIterable) {
        this.routes = mappedIterable;
    }

    @Override // unnamed.ElementSequence
    public final Iterator iterator() {
        return new ReadOnlyIterator(this);
    }

    @Override // unnamed.TakeableResource
    public final ElementSequence take() {
        return this;
    }
}
