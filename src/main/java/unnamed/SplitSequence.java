/*
 * Sequence form of a split: it stores the text, limit and delimiters, and each iterator call
 * starts a fresh StringSplitIterator over them.
 */
package unnamed;

import java.util.Iterator;

public final class SplitSequence implements ElementSequence {
    public final String input;
    public final int limit;
    public final Delimiters delimiters;

    public SplitSequence(String input, int limit, Delimiters delimiters) {
        this.input = input;
        this.limit = limit;
        this.delimiters = delimiters;
    }

    @Override
    public final Iterator iterator() {
        return new StringSplitIterator(this);
    }
}
