/*
 * Adapts a source object into an ElementSequence. Kind 0 treats the source as an Iterable and asks
 * it for a new iterator on each call, while any other kind returns the stored Iterator itself,
 * which can only be walked once.
 */
package unnamed;

import java.util.Iterator;

public final class IterableWrapper implements ElementSequence {
    public final int kind;

    public final Object source;

    public IterableWrapper(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        int i = this.kind;
        Object obj = this.source;
        switch (i) {
            case 0:
                return ((Iterable) obj).iterator();
            default:
                return (Iterator) obj;
        }
    }
}
