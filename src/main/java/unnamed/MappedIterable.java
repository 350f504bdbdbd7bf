/*
 * Wraps an element sequence and builds an iterator whose shape depends on kind. Kind 0 stacks two
 * MultiModeIterator layers, the outer one applying the ValueConverter. Kind 1, which the
 * two-argument constructor always sets, hands this object to MultiModeIterator. Other kinds use
 * MappingIterator.
 */
package unnamed;

import java.util.Iterator;

public final class MappedIterable implements ElementSequence {
    public final int kind;
    public final ElementSequence source;
    public final Mapper mapper;

    public MappedIterable(ElementSequence source, Mapper mapper, int kind) {
        this.kind = kind;
        this.source = source;
        this.mapper = mapper;
    }

    public MappedIterable(IterableWrapper iterator, ValueConverter wrapper) {
        this.kind = 1;
        this.source = iterator;
        this.mapper = wrapper;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0: {
                // For kind 0 the source must itself be a MappedIterable and the mapper a
                // ValueConverter, or these casts throw ClassCastException.
                MappedIterable inner = (MappedIterable) this.source;
                MultiModeIterator innerIterator = new MultiModeIterator(inner);
                ValueConverter converter = (ValueConverter) this.mapper;
                return new MultiModeIterator(innerIterator, converter);
            }
            case 1: {
                return new MultiModeIterator(this);
            }
            default: {
                return new MappingIterator(this);
            }
        }
    }
}
