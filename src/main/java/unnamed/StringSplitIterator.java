/*
 * Lazily yields IntRange pieces of sequence.input that are separated by any one of the delimiter
 * characters, honouring the sequence's limit. state caches the lookahead: -1 means not yet
 * computed, 1 means nextRange is ready, and 0 means finished. hasNext and next each call
 * findNextRange at most once per element, and next resets state to -1 so the following call
 * searches again.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class StringSplitIterator implements Iterator {
    /**
     * Pieces found so far, compared against limit.
     */
    public int splitCount;
    public final SplitSequence sequence;
    /**
     * Range waiting to be returned by next; null once taken.
     */
    public IntRange nextRange;
    public int rangeStart;
    /**
     * Where the next delimiter search begins; -1 means the final piece has already been produced.
     */
    public int searchIndex;
    public int state = -1;

    public StringSplitIterator(SplitSequence sequence) {
        this.sequence = sequence;
        this.searchIndex = CommonUtils.clampIndex(0, sequence.input.length());
        this.rangeStart = this.searchIndex;
    }

    // Looks for the next delimiter from searchIndex and prepares the range before it.
    public final void findNextRange() {
        SplitSequence splitSequence = this.sequence;
        String str = splitSequence.input;
        int start = this.searchIndex;
        Pair keyValuePair = null;
        if (start < 0) {
            this.state = 0;
            this.nextRange = null;
            return;
        }
        int limit = splitSequence.limit;
        // When the limit is reached, the rest of the input becomes the final piece. Example: with
        // limit 2 on "a,b,c", the first piece is 0..0 and the second is 2..4.
        if (limit > 0 && ++this.splitCount >= limit || start > str.length()) {
            this.nextRange = new IntRange(this.rangeStart, str.length() - 1, 1);
            this.searchIndex = -1;
        } else {
            Delimiters delimiters = splitSequence.delimiters;
            char[] chars = (char[]) delimiters.chars;
            CharSequence text = str;
            int index = start;
            search: {
                found: {
                    // A single delimiter goes through String.indexOf; otherwise each character is
                    // scanned against every delimiter.
                    if (chars.length == 1 && text instanceof String) {
                        int length = chars.length;
                        if (length == 0) {
                            throw new NoSuchElementException("Array is empty.");
                        }
                        if (length != 1) {
                            Preconditions.throwIllegalArgument("Array has more than one element.");
                            break search;
                        }
                        index = ((String) text).indexOf(chars[0], index);
                    } else {
                        if (index < 0) {
                            index = 0;
                        }
                        int lastIndex = text.length() - 1;
                        if (index <= lastIndex) {
                            while (true) {
                                char current = text.charAt(index);
                                for (char delimiter : chars) {
                                    if (delimiter == current) {
                                        break found;
                                    }
                                }
                                if (index == lastIndex) {
                                    break;
                                }
                                index++;
                            }
                        }
                        // Reached only when the scan finds no delimiter.
                        index = -1;
                    }
                }
                if (index >= 0) {
                    // Holds the match index and the delimiter length, which is always 1 here.
                    keyValuePair = new Pair(index, 1);
                }
            }
            if (keyValuePair == null) {
                // With no delimiter left, the piece runs from rangeStart to the end. Example: "a,"
                // yields 0..0 and then the empty range 2..1.
                this.nextRange = new IntRange(this.rangeStart, str.length() - 1, 1);
                this.searchIndex = -1;
            } else {
                int intValue = ((Number) keyValuePair.first).intValue();
                int intValue2 = ((Number) keyValuePair.second).intValue();
                this.nextRange = CommonUtils.until(this.rangeStart, intValue);
                int nextStart = intValue + intValue2;
                this.rangeStart = nextStart;
                // The search moves one extra place only after a zero-length match, so it always
                // advances.
                this.searchIndex = nextStart + (intValue2 != 0 ? 0 : 1);
            }
        }
        this.state = 1;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.state == -1) {
            findNextRange();
        }
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.state == -1) {
            findNextRange();
        }
        // Hands over the cached range and clears it, so the next call computes a new one.
        if (this.state != 0) {
            IntRange range = this.nextRange;
            range.getClass();
            this.nextRange = null;
            this.state = -1;
            return range;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        // Pieces are read-only, so removal is always refused.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
